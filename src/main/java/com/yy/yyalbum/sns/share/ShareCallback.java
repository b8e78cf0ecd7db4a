package com.yy.yyalbum.sns.share;

/**
 * Exactly one of these is expected per share attempt; onSuccess names the platform shared to.
 */
public interface ShareCallback {
	/**
	 * when the share is succeed, execute this callback
	 */
	public void onSuccess(ShareModel.ShareType client);
	/**
	 * when the failed in the process of oauth or update,execute this callback
	 * 
	 */
	public void onFailed(ShareException e);
	/**
	 * when cancel in the process, execute this callback
	 */
	public void onCancel();
}
