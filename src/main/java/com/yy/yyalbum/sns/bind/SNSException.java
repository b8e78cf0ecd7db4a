/*
 * A checked exception that carries a sign-in failure's message and, when given, its cause, to the
 * bind callback.
 */
package com.yy.yyalbum.sns.bind;

public class SNSException extends Exception {

	public SNSException(String msg) {
		super(msg);
	}

	public SNSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
