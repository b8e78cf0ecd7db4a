/*
 * Encodes objects into a little-endian ByteBuffer by reflection and decodes them back. Each
 * message has a 10-byte header (int total length, int uri, short result code) and then a body. The
 * body holds the non-static fields of the farthest superclass first and the object's own class
 * last, with each class's fields in name order. sizeof computes the exact body size first, so mash
 * can allocate one buffer of the right length. unmash reads fields in the same order from the
 * buffer's current position and asks the TypeProvider target for map and list element types. An
 * LRU cache of sorted field arrays is shared by sizing, encoding and decoding.
 */
package com.yy.yyalbum.proto;

import android.support.v4.util.LruCache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * reflection based mash/unmash of protocol objects,
 *    both Map and List are returned as concrete types(HashMap, ArrayList) 
 *    HashMap is traversed by EntrySet
 */
public class YYMash {

	/**
	 * Header width: a 4-byte total length, a 4-byte uri and a 2-byte result code, 4+4+2 = 10.
	 */
	public static final int HEAD_LEN = 10;
	/**
	 * Written into the header's result-code slot of every message that mash builds.
	 */
	public static final short RES_SUCCESS = 200;
	
	// for performance, cache the Field[] fetched by clazz.getDeclaredFields(), 
	// keeping only the non-static fields, 
	// sorted by field name,
	// good for both size & mash since the same clazz requires sizeof for twice
    private static LruCache<Class<?>, Field[]> mCache = new LruCache<Class<?>, Field[]>(30);
    
    // filter non-static fields and
    // sort fields by name to make the order deterministic, 
	public static Field[] filterAndSortFields(Class<?> cls, Field[] fields) {    
		// The cache is keyed by class alone, so on a hit the passed fields array is ignored. It
		// holds 30 entries; with more classes in use, evicted entries are simply rebuilt on the
		// next call.
		Field[] ret = mCache.get(cls);    
		if (ret == null) {
			int cnt = 0;
			ArrayList<Field> list = new ArrayList<Field>();
			for (Field f : fields) {
			    int m = f.getModifiers();
			    // Static fields belong to the class rather than the instance, so they are kept out
			    // of the encoded layout.
			    if (Modifier.isStatic(m)) {
			    	cnt++;
			    }
			    else {
			    	list.add(f);
			    }
			}
			// When there are no static fields, the caller's array is sorted and cached directly
			// instead of being copied.
			if (cnt > 0) {
				fields = list.toArray(new Field[list.size()]);
			}
	
			// Encoding and decoding both use this name order, not declaration order, so renaming a
			// field can move it on the wire. For example, fields uid, age and name are laid out as
			// age, name, uid, and both ends must agree.
			Arrays.sort(fields, new Comparator<Field>() {
				@Override
				public int compare(Field lhs, Field rhs) {
					return (lhs.getName().compareTo(rhs.getName()));
				}
			});
			// The array is cached only after sorting, so every later hit already has the final
			// order.
			mCache.put(cls, fields);
			ret = fields;
		}
		return ret;
	}
	
	/**
	 * Sizes a value held in a map, a list or a nested object, choosing the branch by runtime
	 * class. Boxed numbers take 1, 2, 4 or 8 bytes. Strings and byte arrays take a 2-byte length
	 * plus their bytes. Maps and lists take a 4-byte count plus their elements, and other objects
	 * recurse into sizeof. Example: a list of "ab" and "c" is 4 + (2+2) + (2+1) = 11.
	 */
	private static int sizeofSingle(Object obj) {
		int sz = 0;
		Class<?> cls = obj.getClass();
		if (cls == Byte.class) {
			sz += 1;
		}
		else if (cls == Short.class) {
			sz += 2;
		}
		else if (cls == Integer.class) {
			sz += 4;
		}
		else if (cls == Long.class) {
			sz += 8;
		}
		else if (cls == String.class) {
			sz += 2;  // short
			// getBytes uses the platform default charset, the same one mashSingle encodes with, so
			// this counts encoded bytes, not characters.
			sz += ((String)obj).getBytes().length;
		}
		else if (cls == byte[].class) {
			sz += 2;  // short
			sz += ((byte[])obj).length;
		}
		else if (Map.class.isAssignableFrom(cls)) {
			sz += 4;  // int as map size
			Map<?, ?> m = ((Map<?, ?>)obj);
			for (Map.Entry<?, ?> entry : m.entrySet()) {
				sz += sizeofSingle(entry.getKey());
				sz += sizeofSingle(entry.getValue());
			}
		}
		else if (List.class.isAssignableFrom(cls)) {
			sz += 4;  // int as list size
			Iterator<?> iter = ((List<?>)obj).iterator();
			while(iter.hasNext()) {
				sz += sizeofSingle(iter.next());
			}
		}
		else if (cls.isPrimitive()) {
			throw new RuntimeException("YYMash - invalid sizeofSingle type:" + cls);
		}
		else {
			sz = sizeof(obj);
		}
		return sz;
	}
	
	/**
	 * Chooses the branch by the field's declared type, not its value. Numeric fields have a fixed
	 * width even when a boxed value is null, because mashMember then writes a zero of the same
	 * width.
	 */
	private static int sizeofMember(Field f, Object obj) {
		int sz = 0;
		Class<?> cls = f.getType();
		if (cls == Byte.class || cls == byte.class) {
			sz += 1;
		}
		else if (cls == Short.class) {
			sz += 2;
		}
		else if (cls == short.class) {
			sz += 2;
		}
		else if (cls == Integer.class) {
			sz += 4;
		}
		else if (cls == int.class) {
			sz += 4;
		}
		else if (cls == Long.class) {
			sz += 8;
		}
		else if (cls == long.class) {
			sz += 8;
		}
		else if (cls == String.class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// A null string still costs its 2-byte prefix, since mashMember writes a zero length
			// for it.
			if (v == null) {
				sz += 2;  // short
			}
			else {
				sz += 2;  // short
				sz += ((String)v).getBytes().length;
			}
		}
		else if (cls == byte[].class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// A null byte array is sized like an empty one, matching the zero length mashMember
			// writes.
			if (v == null) {
				sz += 2;  // short
			}
			else {
				sz += 2;  // short
				sz += ((byte[])v).length;
			}
		}
		else if (Map.class.isAssignableFrom(cls)) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {              // a null map is mashed as size 0
				sz += 4;
			}
			else {
				sz += 4;
				Map<?, ?> m = ((Map<?, ?>)v);
				for (Map.Entry<?, ?> entry : m.entrySet()) {
					sz += sizeofSingle(entry.getKey());
					sz += sizeofSingle(entry.getValue());
				}
			}
		}
		else if (List.class.isAssignableFrom(cls)) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// A null list costs only its 4-byte count, matching the zero count mashMember writes.
			if (v == null) {
				sz += 4;
			}
			else {
				sz += 4;
				Iterator<?> iter = ((List<?>)v).iterator();
				while(iter.hasNext()) {
					sz += sizeofSingle(iter.next());
				}
			}
		}
		else if (cls.isPrimitive()) {
			throw new RuntimeException("YYMash - invalid sizeofMember type:" + cls);
		}
		else {
			// Any other field type is treated as a nested object whose own fields are sized
			// recursively, with no header of its own.
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v != null) {
				sz += sizeof(v);
			}
			else {
				// A nested object must be non-null, because it has no size prefix that could mark
				// its absence; mashMember throws in the same case.
				throw new RuntimeException("YYMash - invalid sizeofMember state");
			}
		}
		return sz;
	}
	
	/**
	 * Adds up member sizes for every superclass below Object and then for the class itself.
	 * Walking from child to ancestor here does not change the sum. Example: B extends A, A has an
	 * int, and B has a long and the String "hi", giving 4 + 8 + 2 + 2 = 16.
	 */
	public static int sizeof(Object obj) {
		int sz = 0;
		
		Class<?> cls = obj.getClass();
		Class<?> supCls = cls.getSuperclass();
		while (supCls != null && supCls != Object.class) {
			Field[] flds = supCls.getDeclaredFields();
			flds = filterAndSortFields(supCls, flds);
			for (Field f : flds) {
				sz += sizeofMember(f, obj);
			}
	
			supCls = supCls.getSuperclass();
		}
		
		Field[] flds = cls.getDeclaredFields();
		flds = filterAndSortFields(cls, flds);
		for (Field f : flds) {
			sz += sizeofMember(f, obj);
		}
		return sz;
	}

	/**
	 * Writes exactly the bytes that sizeofSingle counts, using instanceof on the runtime value.
	 */
	private static void mashSingle(ByteBuffer buf, Object obj) {
		Class<?> cls = obj.getClass();
		if (obj instanceof Byte) {
			buf.put(((Byte)obj).byteValue());
		}
		else if (obj instanceof Short) {
			buf.putShort(((Short)obj).shortValue());
		}
		else if (obj instanceof Integer) {
			buf.putInt(((Integer)obj).intValue());
		}
		else if (obj instanceof Long) {
			buf.putLong(((Long)obj).longValue());
		}
		else if (obj instanceof String) {
			byte[] bts = ((String)obj).getBytes();
			// The length goes out as a 2-byte short ahead of the raw bytes.
			buf.putShort((short)bts.length);
			buf.put(bts);
		}
		else if (obj instanceof byte[]) {
			byte[] bts = (byte[])obj;
			buf.putShort((short)bts.length);
			buf.put(bts);
		}
		else if (Map.class.isAssignableFrom(cls)) {
			Map<?, ?> m = (Map<?, ?>)obj;
			// The entry count comes first so the reader knows how many key/value pairs follow.
			// Pairs are written in the map's iteration order.
			buf.putInt(m.size());
			for (Map.Entry<?, ?> entry : m.entrySet()) {
				mashSingle(buf, entry.getKey());
				mashSingle(buf, entry.getValue());
			}
		}
		else if (List.class.isAssignableFrom(cls)) {
			List<?> col = (List<?>)obj;
			buf.putInt(col.size());
			Iterator<?> iter = col.iterator();
			while(iter.hasNext()) {
				mashSingle(buf, iter.next());
			}
		}
		else if (cls.isPrimitive()) {
			throw new RuntimeException("YYMash - invalid mashSingle type:" + cls);
		}
		else {
			// A nested object is written as its field layout alone, without the 10-byte header.
			YYMash.mash(buf, obj);
		}
	}
	
	/**
	 * Writes one field by its declared type, mirroring sizeofMember. A null boxed number is
	 * written as zero, so a decoded message shows zero instead of null for it.
	 */
	private static void mashMember(ByteBuffer buf, Field f, Object obj) {
		Class<?> cls = f.getType();
		if (cls == Byte.class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {
				// A null Byte still takes one byte, keeping later fields at the offsets sizeof
				// predicted.
				buf.put((byte)0);
			}
			else {
				buf.put(((Byte)v).byteValue());
			}
		}
		else if (cls == byte.class) {
			try {
				buf.put(f.getByte(obj));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == Short.class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {
				buf.putShort((short)0);
			}
			else {
				buf.putShort(((Short)v).shortValue());
			}
		}
		else if (cls == short.class) {
			try {
				buf.putShort(f.getShort(obj));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == Integer.class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {
				buf.putInt(0);
			}
			else {
				buf.putInt(((Integer)v).intValue());
			}
		}
		else if (cls == int.class) {
			try {
				buf.putInt(f.getInt(obj));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == Long.class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {
				buf.putLong(0);
			}
			else {
				buf.putLong(((Long)v).longValue());
			}
		}
		else if (cls == long.class) {
			try {
				buf.putLong(f.getLong(obj));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == String.class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			if (v == null) {
				buf.putShort((short)0);
			}
			else {
				byte[] bts = ((String)v).getBytes();
				// The count is cast to a short, so the reader sees the same signed 2-byte prefix
				// that sizeof allowed for.
				buf.putShort((short)bts.length);   // this means string has max length only 0x7fff
				buf.put(bts);
			}
		}
		else if (cls == byte[].class) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {
				buf.putShort((short)0);
			}
			else {
				byte[] bts = (byte[])v;
				buf.putShort((short)bts.length);   // this means array has max length only 0x7fff
				buf.put(bts);
			}
		}
		else if (Map.class.isAssignableFrom(cls)) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {
				// unmashMap reads this as an empty map, so null and empty decode the same way.
				buf.putInt(0);   // a null map is mashed as size 0
			}
			else {
				Map<?,?> m = ((Map<?,?>)v);
				buf.putInt(m.size());
				for (Map.Entry<?, ?> entry : ((Map<?, ?>)v).entrySet()) {
					mashSingle(buf, entry.getKey());
					mashSingle(buf, entry.getValue());
				}
			}
		}
		else if (List.class.isAssignableFrom(cls)) {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v == null) {
				buf.putInt(0);   // a null list is mashed as size 0
			}
			else {
				List<?> col = (List<?>)v;
				buf.putInt(col.size());
				Iterator<?> iter = col.iterator();
				while(iter.hasNext()) {
					mashSingle(buf, iter.next());
				}
			}
		}
		else if (cls.isPrimitive()) {
			throw new RuntimeException("YYMash - invalid mashMember type:" + cls);
		}
		else {
			Object v = null;
			try {
				v = f.get(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (v != null) {
				mash(buf, v);
			}
			else {
				// Fails for the same null nested object that sizeofMember rejects, so size and
				// content stay consistent.
				throw new RuntimeException("YYMash - invalid mashMember state");
			}
		}
	}
	
	/**
	 * Collects superclasses nearest first, then walks the list from its last index, so the
	 * farthest ancestor is written first. Example: for C extends B extends A, the list is [B, A],
	 * giving A, then B, then C's own fields. unmash walks in the same order.
	 */
	private static void mash(ByteBuffer buf, Object obj) {
		Class<?> cls = obj.getClass();
		ArrayList<Class<?>> baseClss = new ArrayList<Class<?>>();
		Class<?> supCls = cls.getSuperclass();
		while (supCls != null && supCls != Object.class) {
			baseClss.add(supCls);
			supCls = supCls.getSuperclass();
		}
		if (!baseClss.isEmpty()) {
			int n = baseClss.size() - 1;
			while (n >= 0) {
				Class<?> bcls = baseClss.get(n);
				Field[] flds = bcls.getDeclaredFields();
				flds = filterAndSortFields(bcls, flds);
				for (Field fld : flds) {
					try {
						// An IllegalArgumentException from one field is printed and the remaining
						// fields are still written.
						mashMember(buf, fld, obj);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				
				n--;
			}
		}
		
		Field[] flds = cls.getDeclaredFields();
		flds = filterAndSortFields(cls, flds);
		for (Field fld : flds) {
			try {
				mashMember(buf, fld, obj);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sizes the body, allocates exactly body plus header, writes the header and then the body. The
	 * first int is the total length including the header: a 16-byte body gives 26.
	 */
	public static ByteBuffer mash(Object obj, int uri) {
		int sz = sizeof(obj);
		ByteBuffer buf = ByteBuffer.allocate(sz + HEAD_LEN);
		// The byte order must be set before any put, because it governs the header as well as the
		// body.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(sz + HEAD_LEN);
		buf.putInt(uri);
		buf.putShort(RES_SUCCESS);
		mash(buf, obj);
		// Flipping sets the limit to the bytes written and the position to 0, so the caller gets
		// the whole message ready to read or send.
		buf.flip();

		return buf;
	}

	/**
	 * Rejects a negative length or one larger than the remaining bytes before anything is
	 * allocated, and returns the length so it can be used inline. Example: with 5 bytes remaining,
	 * a length of 7 throws.
	 */
	private static int checkLength(ByteBuffer data, int len) {
		if (len < 0 || len > data.remaining()) {
			throw new RuntimeException("YYMash - invalid length:" + len);
		}
		return len;
	}

	/**
	 * Key and value types come from the caller because generic types are erased at runtime.
	 * Entries go into a new HashMap, so a repeated key keeps the last value read.
	 */
	private static Map unmashMap(ByteBuffer data, Class<?> keyCls, Class<?> valCls) {
		Map<?, ?> m = new HashMap();
		
		int len = checkLength(data, data.getInt());
		for (int i = 0; i < len; i++) {
			Object k = unmashSingle(data, keyCls);
			Object v = unmashSingle(data, valCls);
			// Nulls are rejected. unmashSingle returns an empty string or byte array for a zero
			// length, so a map or list holding "" round-trips.
			if (k != null && v != null) {
				((HashMap)m).put(k, v);
			}
			else {
				throw new RuntimeException("YYMash - invalid unmashMap state: null key or val for map");
			}
		}
		return m;
	}
	
	/**
	 * Elements are appended in wire order, so the decoded ArrayList keeps the order mashSingle
	 * wrote.
	 */
	private static List unmashList(ByteBuffer data, Class<?> elemCls) {
		List<?> m = new ArrayList();
		
		int len = checkLength(data, data.getInt());
		for (int i = 0; i < len; i++) {
			Object elem = unmashSingle(data, elemCls);
			if (elem != null) {
				((ArrayList)m).add(elem);
			}
			else {
				throw new RuntimeException("YYMash - invalid unmashList state: null elem for list");
			}
		}
		return m;
	}
	
	/**
	 * Chooses the branch by the expected class passed in, not by anything in the stream. Every
	 * non-primitive class other than those listed is decoded as a nested object through unmash.
	 */
	private static Object unmashSingle(ByteBuffer data, Class<?> cls) {
		Object o = null;
		if (cls == Byte.class) {
			o = (Byte)data.get();
		}
		else if (cls == Short.class) {
			o = (Short)data.getShort();
		}
		else if (cls == Integer.class) {
			o = (Integer)data.getInt();
		}
		else if (cls == Long.class) {
			o = (Long)data.getLong();
		}
		else if (cls == String.class) {
			short len = data.getShort();
			// checkLength throws for a negative prefix or one that runs past the end of the
			// buffer.
			checkLength(data, len);
			// A zero length gives an empty String or array here, as unmashMember does for the
			// same bytes.
			if (len >= 0) {
				byte[] bts = new byte[len];
				data.get(bts);
				o = new String(bts);
			}
		}
		else if (cls == byte[].class) {
			short len = data.getShort();
			checkLength(data, len);
			if (len >= 0) {
				o = new byte[len];
				data.get((byte[])o);
			}
		}
		else if (cls.isPrimitive()) {
			throw new RuntimeException("YYMash - invalid unmashSingle type:" + cls);
		}
		else {
			// The raw Class cast lets an element class be passed where unmash requires a
			// TypeProvider subtype.
			o = YYMash.unmash(data, (Class)cls);
		}
		return o;
	}
	
	/**
	 * Reads one field by its declared type and stores it into obj. Map and list fields get their
	 * element types from obj's TypeProvider methods, and always receive a fresh HashMap or
	 * ArrayList, which is empty rather than null when the count is zero.
	 */
	private static <T extends TypeProvider> void unmashMember(ByteBuffer data, Field f, T obj) {
		Class<?> cls = f.getType();
		if (cls == Byte.class) {
			try {
				// The byte read from the buffer is boxed to a Byte by autoboxing before the
				// reflective set.
				f.set(obj, data.get());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == byte.class) {
			try {
				f.setByte(obj, data.get());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == Short.class) {
			try {
				f.set(obj, data.getShort());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == short.class) {
			try {
				f.setShort(obj, data.getShort());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == Integer.class) {
			try {
				f.set(obj, data.getInt());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == int.class) {
			try {
				f.setInt(obj, data.getInt());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == Long.class) {
			try {
				f.set(obj, data.getLong());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == long.class) {
			try {
				f.setLong(obj, data.getLong());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == String.class) {
			// A null string was written as length 0, so it comes back here as an empty string
			// rather than null.
			short len = data.getShort();
			byte[] bts = new byte[checkLength(data, len)];
			data.get(bts);
			try {
				f.set(obj, new String(bts));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls == byte[].class) {
			short len = data.getShort();
			// As with strings, a zero length yields an empty array, not null.
			byte[] bts = new byte[checkLength(data, len)];
			data.get(bts);
			try {
				f.set(obj, bts);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (Map.class.isAssignableFrom(cls)) {
			// obj tells which key and value classes to expect for this particular field.
			Map<?, ?> m = unmashMap(data, obj.typeOfMapKey(f), obj.typeofMapVal(f));
			try {
				f.set(obj, m);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (List.class.isAssignableFrom(cls)) {
			List<?> l = unmashList(data, obj.typeOfListElem(f));
			try {
				f.set(obj, l);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if (cls.isPrimitive()) {
			throw new RuntimeException("YYMash - invalid unmashMember type:" + cls);
		}
		else {
			// Nested objects are decoded recursively in the same ancestor-first field order.
			TypeProvider m = unmash(data, (Class)cls);
			try {
				f.set(obj, m);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads from the buffer's current position, so the header must already be skipped, for example
	 * with skipHeader. The same buffer position then moves through every nested object in turn.
	 */
	public static <T extends TypeProvider> T unmash(ByteBuffer data, Class<T> cls) {
		
		T ret = null;
		try {
			// The class needs an accessible no-argument constructor. If construction fails, the
			// error is printed and ret stays null.
			ret = cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		ArrayList<Class<?>> baseClss = new ArrayList<Class<?>>();
		Class<?> supCls = cls.getSuperclass();
		while (supCls != null && supCls != Object.class) {
			baseClss.add(supCls);
			supCls = supCls.getSuperclass();
		}
		// Same ancestor-first order as mash, so each field reads the bytes that were written for
		// it.
		if (!baseClss.isEmpty()) {
			int n = baseClss.size() - 1;
			while (n >= 0) {
				Class<?> bcls = baseClss.get(n);
				Field[] flds = bcls.getDeclaredFields();
				flds = filterAndSortFields(bcls, flds);
				for (Field fld : flds) {
					try {
						unmashMember(data, fld, ret);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				
				n--;
			}
		}
		
		Field[] flds = cls.getDeclaredFields();
		flds = filterAndSortFields(cls, flds);
		
		for (Field fld : flds) {
			try {
				unmashMember(data, fld, ret);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	/**
	 * Sets the absolute position to 10, whatever the current position is. It assumes the header
	 * starts at index 0 and does not read the length, uri or result code.
	 */
	public static void skipHeader(ByteBuffer bb) {
		bb.position(HEAD_LEN);  // skips int length, int uri and short res
	}
}
