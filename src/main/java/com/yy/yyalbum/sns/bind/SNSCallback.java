package com.yy.yyalbum.sns.bind;

/**
 * Called once per bind: with the signed-in account, or with the reason it failed.
 */
public interface SNSCallback {
	/**
	 * Exactly one argument is non-null: the account on success, the exception on failure.
	 */
	void done(SNSBase snsBase, SNSException exception);
}
