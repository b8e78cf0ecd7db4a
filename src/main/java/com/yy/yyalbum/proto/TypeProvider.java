/*
 * For a reflected field, reports the class of a list's elements and of a map's keys and values.
 */
package com.yy.yyalbum.proto;

import java.lang.reflect.Field;

public interface TypeProvider {
	Class<?> typeOfListElem(Field field);
	Class<?> typeOfMapKey(Field field);
	Class<?> typeofMapVal(Field field);
}
