package com.yy.yyalbum.sns.bind.yyoauth;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.sns.bind.yyoauth.utils.NetworkHelper;
import com.yy.yyalbum.sns.bind.yyoauth.utils.UIUtils;

/**
 * Builds the OAuth2 authorize URL and opens the login dialog once the internet permission and
 * network checks pass.
 */
public class YYAuth {
	
	/** 用于logcat的标签. */
	public static final String TAG = "YY_web_login";
    
    /* 获得 authorization code. */
	public final static int OBTAIN_AUTH_CODE = 0;
	
	/* 获得 access token. */
	public final static int OBTAIN_AUTH_TOKEN = 1;
    
	private static final String OAUTH2_BASE_URL = "https://thirdlogin.yy.com/oauth2/authorize.do?";
    
	/** YY Connect Config. */
	private AuthInfo mAuthInfo;
	
	/** Context to show the dialog, alerts or toasts */
	private Context mContext;
	
	/**
	 * 初始化YYAuthInfo
	 * @param context Activity 上下文环境
	 * @param appKey   应用程序 APP KEY
     * @param redirectUrl 应用程序重定向页面
     * @param scope   OAuth2.0 授权机制中 authorize 接口的 scope 参数
	 */
    public YYAuth(Context context, String appKey, String redirectUrl, String scope)
    {
        mContext = context;
		mAuthInfo = new AuthInfo(context, appKey, redirectUrl, scope);
	}

	public YYAuth(Context context, AuthInfo authInfo)
	{
        mContext = context;
		mAuthInfo = authInfo;
	}

	/**
	 * 获取授权配置信息。
	 * @return 当前的授权配置信息。
	 */
    public AuthInfo getAuthInfo()
    {
        return mAuthInfo;
    }

    /**
     * 设置授权配置信息。
     * @param authInfo 授权配置信息。
     */
    public void setAuthInfo(AuthInfo authInfo)
    {
        this.mAuthInfo = authInfo;
    }
	
	/**
	 *  Show the dialog to authorize.
	 *  
	 * @param listener  YYAuthListener
	 */
	public void anthorize(YYAuthListener listener) 
	{
		// Does nothing when listener is null.
		startDialog(listener);
	}
	
	/**
	 * 打开授权对话框
	 */
	private void startDialog(YYAuthListener listener)
	{
		if (listener != null)
        {
			YYParameters requestParams = new YYParameters();
			requestParams.put("client_id", mAuthInfo.getAppKey());
			requestParams.put("redirect_uri", mAuthInfo.getRedirectUrl());
			// The authorize request asks for an authorization code, not a token.
			requestParams.put("response_type", "code");
			requestParams.put("display", "mobile");
			// The state value is the current time in milliseconds; the shown code does not check
			// it on return.
			requestParams.put("state", System.currentTimeMillis() + "");
			requestParams.put("scope", mAuthInfo.getScope());
			
			String url = OAUTH2_BASE_URL + requestParams.encodeUrl();
            
			// The missing-permission case shows an alert, and no network shows a toast; the
			// listener is not called in either case.
			if (!NetworkHelper.hasInternetPermission(mContext))
            {
                UIUtils.showAlert(mContext, "Error", "Application requires permission to access the Internet");
            } else if (NetworkHelper.isNetworkAvailable(mContext)) {
                // The dialog gets this YYAuth as well as the listener.
                new YYDialog(mContext, url, listener, this).show();
            } else {
                String networkNotAvailable = mContext.getString(R.string.nonetwork);
                UIUtils.showToast(mContext, networkNotAvailable, Toast.LENGTH_SHORT);
            }
		}
	}
	
	/**
	 * YY Connect Config.
	 * 
	 */
	public static class AuthInfo
	{
		/** 应用程序 APP KEY */
		private String mAppKey = "";
		
		/** 应用程序重定向页面 */
		private String mRedirectUrl = "";
		
		/** WEB授权作用域 */
		private String mScope = "";
		
		/**
		 * Built once in the constructor from the three values, which are never changed after it.
		 */
		private Bundle mBundle = null;

		/**
		 * 构建授权认证信息
		 * @param context Activity 上下文环境
		 * @param appKey  应用 APP KEY
		 * @param redirectUrl 应用重定向页面
		 * @param scope WEB授权作用域
		 */
		public AuthInfo(Context context, String appKey, String redirectUrl, String scope)
		{
			this.mAppKey       = appKey;
			this.mRedirectUrl  = redirectUrl;
			this.mScope        = scope;
			
			initAuthBundle();
		}
		
		public String getAppKey() {
			return mAppKey;
		}

		public String getRedirectUrl() {
			return mRedirectUrl;
		}

		public String getScope() {
			return mScope;
		}
		
		public Bundle getAuthBundle() {
			return mBundle;
		}
		
		private void initAuthBundle()
		{
			mBundle = new Bundle();	
			mBundle.putString("appKey", mAppKey);
			mBundle.putString("redirectUri", mRedirectUrl);
			mBundle.putString("scope", mScope);
		}
		
	}
}
