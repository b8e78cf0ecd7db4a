/*
 * Checked exception of the type ShareCallback.onFailed receives, carrying an integer code for the
 * stage of a share that failed. The static factories pair each code with a fixed message, and
 * callers read the code back through getCode.
 */
package com.yy.yyalbum.sns.share;

public class ShareException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * OTHER_EXCEPTION is -1 and the rest run from 1 to 5; none is 0, the value mCode keeps when a
	 * constructor taking a Throwable builds the instance.
	 */
	public static final int OTHER_EXCEPTION = -1;
	public static final int OAUTH_EXCEPTION = 1;
	public static final int SHARE_EXCEPTION = 2;
	public static final int SOME_FAILED_EXCEPTION = 3;
	public static final int CLIENT_NOT_INSTALLED_EXCEPTION = 4;
	public static final int UPLOAD_EXCEPTION = 5;

	
	private int mCode;
	private int mFailedNum;
	public ShareException(int code, String detailMessage) {
		super(detailMessage);
		mCode = code;
	}
	
	public static ShareException oauthException() {
		return new ShareException(OAUTH_EXCEPTION, "exception when oauth");
	}
	
	public static ShareException shareException() {
		return new ShareException(SHARE_EXCEPTION, "exception when share");
	}
	
	/**
	 * Same code as shareException() but with a message supplied by the caller.
	 */
	public static ShareException shareException(String message) {
		return new ShareException(SHARE_EXCEPTION, message);
	}
	
	public static ShareException otherException() {
		return new ShareException(OTHER_EXCEPTION, "other exception");
	}
	
	public static ShareException otherException(String message) {
		return new ShareException(OTHER_EXCEPTION, message);
	}
	
	public static ShareException clientNotInstalledException() {
		return new ShareException(CLIENT_NOT_INSTALLED_EXCEPTION, "clinet not installed excepiton");
	}

	public static ShareException someFailedException(int failedNum) {
		return new ShareException(SOME_FAILED_EXCEPTION, "some failed");
	}
	
	public static ShareException uploadFailedException() {
		return new ShareException(UPLOAD_EXCEPTION, "upload failed");
	}
	
	public ShareException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ShareException(Throwable throwable) {
		super(throwable);
	}
	
	public int getCode() {
		return mCode;
	}
	
	public int getFailedNum() {
		return mFailedNum;
	}

}
