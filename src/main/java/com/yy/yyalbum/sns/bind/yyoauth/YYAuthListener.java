package com.yy.yyalbum.sns.bind.yyoauth;

import android.os.Bundle;

import com.yy.yyalbum.sns.bind.yyoauth.exceptions.YYException;

/**
 * Exactly one of these methods is expected per authorization attempt.
 */
public interface YYAuthListener {
	
	/**
     * 认证完成后回调该方法.
     * 
     * @param values 返回认证信息.
     */
    public void onComplete(Bundle values);

    /**
     * 认证过程中出现任何异常时回调该方法.
     * 
     * @param e
     *            the e
     */
    public void onYYException(YYException e);

    /**
     * 用户取消认证时回调该方法.
     */
    public void onCancel();
    
}
