/*
 * Reports whether particular social apps are installed on the device, each public method passing a
 * fixed package name to one shared check. The check asks the PackageManager for that package and
 * treats a failed lookup as not installed. Only the Sina Weibo package also has a minimum
 * versionCode; every other package counts as installed whenever it is found.
 */
package com.yy.yyalbum.sns.share;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yy.yyalbum.vl.VLDebug;

/**
 * 检查各社交平台客户端是否已安装。
 *
 */
public class CheckInstallationUitls {

    public final static String SINA_WEIBO_PACKAGE_NAME = "com.sina.weibo";
    public final static String WEIXIN_PACKAGE_NAME = "com.tencent.mm";	  
    public final static String QQZONE_PACKAGE_NAME = "com.qzone";
    public final static String RENREN_PACKAGE_NAME = "com.renren.mobile.android";
    public final static String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    public final static String QQ_WEIBO_PACKAGE_NAME = "com.tencent.WBlog";
    
    /**
     * 判断是否安装了新浪微博客户端
     * 
     * @return 如果安装官方的客户端且版本号不低于640，则返回true
     */
    public static boolean isSinaWeiboInstalled(Context context)
    {
    	return check(context, SINA_WEIBO_PACKAGE_NAME);
    }
    
    /**
     * 判断是否安装了微信客户端
     * 
     * @return 如果安装官方的客户端，则返回true
     */
    public static boolean isWeixinInstalled(Context context)
    {
    	return check(context, WEIXIN_PACKAGE_NAME);
    }
    
    /**
     * 判断是否安装了QQ空间客户端
     * 
     * @return 如果安装官方的客户端，则返回true
     */
    public static boolean isQQZoneInstalled(Context context)
    {
    	return check(context, QQZONE_PACKAGE_NAME);
    }
    
    /**
     * 判断是否安装了人人客户端
     * 
     * @return 如果安装官方的客户端，则返回true
     */
    public static boolean isRenRenInstalled(Context context)
    {
    	return check(context, RENREN_PACKAGE_NAME);
    }
    
    /**
     * 判断是否安装了QQ客户端
     * 
     * @return 如果安装官方的客户端，则返回true
     */
    public static boolean isQQInstalled(Context context)
    {
    	return check(context, QQ_PACKAGE_NAME);
    }
    
    /**
     * 判断是否安装了QQ微博客户端
     * 
     * @return 如果安装官方的客户端，则返回true
     */
    public static boolean isQQWeiboInstalled(Context context)
    {
    	return check(context, QQ_WEIBO_PACKAGE_NAME);
    }
    
    private static boolean check(Context context, String packageName)
    {
    	try 
    	{
    		PackageManager packageManager = context.getPackageManager();
			// getPackageInfo throws NameNotFoundException for an absent package, which the catch
			// turns into false; the GET_ACTIVITIES flag only adds activity data, which this method
			// does not read.
			PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			VLDebug.logD(info.versionCode + "");
			if (packageName.equals(SINA_WEIBO_PACKAGE_NAME)) {
				// Version gate: versionCode 639 gives false, while 640 or higher falls through to
				// true.
				if (info.versionCode < 640) {
					return false;
				}
			}
    	} catch (PackageManager.NameNotFoundException e) 
    	{
    		return false;
		}
    	return true;
    }
}
