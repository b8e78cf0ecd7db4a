/*
 * Target size for decoding: thumbnail box, screen size, or 2048-capped original.
 */
package com.yy.yyalbum.cache;

public enum ImageSizeType {
    THUMBNAIL,
    MIDDLE,
    ORIGIN,
}
