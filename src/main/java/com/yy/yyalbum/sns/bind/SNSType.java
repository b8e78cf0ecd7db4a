package com.yy.yyalbum.sns.bind;

/**
 * The third-party platforms an account can sign in with. The name is the prefix of such an
 * account's login name ("qq_" + openid).
 */
public enum SNSType {
	SNSQQ("qq"), SNSSinaWeibo("sina"), SNSYY("yy"), SNSRENREN("renren");

	/**
	 * A name must not contain '_', because SNS.getSNSnsType cuts the login name at the first '_'.
	 */
	final String mName;

	SNSType(String name) {
		mName = name;
	}
}
