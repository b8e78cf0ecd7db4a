/*
 * Names the image categories, each paired with the lowercase string that toString returns and
 * fromString reads back. fromString maps unknown strings to NORMAL and needs a non-null argument.
 */
package com.yy.yyalbum.cache;

public enum ImageCat {
    NORMAL("normal"),   //普通
    FACE("face"),       //人像
    LOCAL("local"),     //本地图片
    SQUARE("square"),   //广场
    AVATAR("avatar"),   //头像
    MISC("misc");       //杂项
    
    private final String mName;
    
    private ImageCat(String name) {
        this.mName = name;
    }
    
    @Override
    public String toString() {
        return mName;
    }
    
    public static ImageCat fromString(String cat) {
        return cat.equals("normal") ? NORMAL
                : cat.equals("face") ? FACE
                : cat.equals("local") ? LOCAL
                : cat.equals("square") ? SQUARE
                : cat.equals("avatar") ? AVATAR
                : cat.equals("misc") ? MISC
                : NORMAL;
    }
}
