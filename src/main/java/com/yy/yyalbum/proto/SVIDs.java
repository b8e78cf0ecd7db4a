/*
 * Two numeric service identifiers, USERDB and IMDB, as plain int constants.
 */
package com.yy.yyalbum.proto;

// Service ids
public class SVIDs {
	public static final int USERDB = 23;
	public static final int IMDB = 29;
}
