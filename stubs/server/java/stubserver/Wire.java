// Stand-in for the app's servers: packet helpers of the stand-in server. Requests built by YYMash
// are read back here by reflection in YYMash's order (farthest superclass first, fields by name),
// since the app's request classes are not TypeProviders; replies go out through YYMash.mash or
// IProtoHelper, and the few LBS messages the app only codes one way are written by hand.
package stubserver;

import com.yy.yyalbum.proto.YYMash;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Wire {
    private Wire() {
    }

    /** A body buffer for a hand-written packet; finish it with {@link #pkt}. */
    static ByteBuffer body() {
        ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        b.position(10);
        return b;
    }

    static ByteBuffer pkt(ByteBuffer b, int uri) {
        b.putInt(0, b.position()).putInt(4, uri).putShort(8, (short) 200);
        b.flip();
        return b;
    }

    static String str(ByteBuffer in) {
        byte[] b = new byte[in.getShort()];
        in.get(b);
        return new String(b);
    }

    static byte[] bytes(ByteBuffer in) {
        byte[] b = new byte[in.getShort()];
        in.get(b);
        return b;
    }

    /**
     * Makes an object of a proto class. PReqBase's constructor reads the app's own NetModel, which
     * a server has no business with, so request and notify classes are made without it.
     */
    @SuppressWarnings("unchecked")
    static <T> T make(Class<T> cls) {
        try {
            if (PReqBase.class.isAssignableFrom(cls)) {
                Constructor<?> c = sun.reflect.ReflectionFactory.getReflectionFactory()
                        .newConstructorForSerialization(cls, Object.class.getDeclaredConstructor());
                return (T) c.newInstance();
            }
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> cls) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> out = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : YYMash.filterAndSortFields(c, c.getDeclaredFields().clone())) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** Reads a YYMash body (header already skipped) into a new object of cls. */
    static <T> T read(ByteBuffer in, Class<T> cls) {
        T o = make(cls);
        try {
            for (Field f : fields(cls)) {
                f.set(o, value(in, f.getGenericType()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static Object value(ByteBuffer in, Type t) {
        Class<?> c = (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
        if (c == int.class || c == Integer.class) return in.getInt();
        if (c == long.class || c == Long.class) return in.getLong();
        if (c == short.class || c == Short.class) return in.getShort();
        if (c == byte.class || c == Byte.class) return in.get();
        if (c == String.class) return str(in);
        if (c == byte[].class) return bytes(in);
        if (List.class.isAssignableFrom(c)) {
            Type e = ((ParameterizedType) t).getActualTypeArguments()[0];
            List<Object> l = new ArrayList<>();
            for (int n = in.getInt(); n > 0; n--) l.add(value(in, e));
            return l;
        }
        if (Map.class.isAssignableFrom(c)) {
            Type[] kv = ((ParameterizedType) t).getActualTypeArguments();
            Map<Object, Object> m = new HashMap<>();
            for (int n = in.getInt(); n > 0; n--) m.put(value(in, kv[0]), value(in, kv[1]));
            return m;
        }
        return read(in, c);
    }

    /**
     * A new object of cls with every field that src has under the same name and type copied; for
     * a reply this also echoes the request's app id and seq.
     */
    static <T> T echo(Object src, Class<T> cls) {
        T o = make(cls);
        copy(src, o);
        return o;
    }

    static void copy(Object src, Object dst) {
        try {
            for (Field f : fields(dst.getClass())) {
                for (Field g : fields(src.getClass())) {
                    if (g.getName().equals(f.getName()) && g.getType() == f.getType()) f.set(dst, g.get(src));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
