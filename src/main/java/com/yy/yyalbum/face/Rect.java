/*
 * Holds a face rectangle in integer pixels and converts it to and from comma-separated text.
 * Equality and the hash use all four fields.
 */
package com.yy.yyalbum.face;

/**
 * Face rectangle in pixels. Stored and sent as "x,y,width,height".
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public String toIntString() {
        return x + "," + y + "," + width + "," + height;
    }

    /**
     * Null, empty or malformed text gives an empty rect.
     */
    public static Rect fromIntString(String s) {
        // Only text that splits into exactly four parts is parsed, and each part is trimmed. For
        // example, "1, 2,3,4" gives 1,2,3,4, while "1,2,3" gives an empty rect. With "1,a,3,4" the
        // partly filled rect is replaced by an empty one.
        Rect r = new Rect();
        if (s == null) {
            return r;
        }
        String[] parts = s.split(",");
        if (parts.length == 4) {
            try {
                r.x = Integer.parseInt(parts[0].trim());
                r.y = Integer.parseInt(parts[1].trim());
                r.width = Integer.parseInt(parts[2].trim());
                r.height = Integer.parseInt(parts[3].trim());
            } catch (NumberFormatException e) {
                r = new Rect();
            }
        }
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return x == r.x && y == r.y && width == r.width && height == r.height;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields that equals compares, so equal rects get equal hashes;
        // the arithmetic wraps on overflow.
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }
}
