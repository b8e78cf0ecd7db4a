/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.yy.yyalbum.vl;

public abstract class VLSlidingMenu {
}
