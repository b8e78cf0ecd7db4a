/*
 * Exposes the app's photo-sharing actions for the current SDK user. Four methods send protocol
 * requests through NetModel.reqlinkd to bind, unbind, check or batch-share third-party accounts.
 * The rest hand photos to Weixin, QQ, QZone, Sina Weibo, QQ Weibo, RenRen or ShareSquare.
 * Client-based paths first check that the target app is installed and fail with
 * clientNotInstalledException if it is not; otherwise they start an Intent aimed at that app's
 * package or activity. The Sina Weibo API paths set up the platform, bind through SNS and then
 * upload through StatusesAPI, and results come back through ShareCallback, with ShareType telling
 * whether the share went by API or by client.
 */
package com.yy.yyalbum.sns.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.sns.Constants;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.sns.bind.SNSBase;
import com.yy.yyalbum.sns.bind.SNSCallback;
import com.yy.yyalbum.sns.bind.SNSException;
import com.yy.yyalbum.sns.bind.SNSType;
import com.yy.yyalbum.sns.bind.Utils;
import com.yy.yyalbum.sns.share.proto.PBatchShareThirdPartyReq;
import com.yy.yyalbum.sns.share.proto.PBatchShareThirdPartyResp;
import com.yy.yyalbum.sns.share.proto.PBindThirdPartyReq;
import com.yy.yyalbum.sns.share.proto.PBindThirdPartyResp;
import com.yy.yyalbum.sns.share.proto.PCheckThirdPartyReq;
import com.yy.yyalbum.sns.share.proto.PCheckThirdPartyResp;
import com.yy.yyalbum.sns.share.proto.PUnBindThirdPartyReq;
import com.yy.yyalbum.sns.share.proto.PUnBindThirdPartyResp;
import com.yy.yyalbum.sns.share.renren.ShareRenRen;
import com.yy.yyalbum.sns.share.sinaweibo.StatusesAPI;
import com.yy.yyalbum.sns.share.square.ShareSquare;
import com.yy.yyalbum.sns.share.weixin.ShareWeiXin;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLFragment;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShareModel extends YYAlbumBaseModel {
    /**
     * Public so other code can match the same package; here it names the package of the compose
     * activity that the private client share starts.
     */
    public static final String SINA_WEIBO_PACKAGE_NAME = "com.sina.weibo";
    /**
     * Passed as the app id to ShareWeiXin.createInstance by each shareToWeixin overload.
     */
    private static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    /**
     * App id handed to Tencent.createInstance in sharetToQQ.
     */
    private static final String QQ_API_APPID = "YOUR_QQ_APP_ID";

    protected void onCreate() {
        super.onCreate();
    }

    // 绑定第三方
    public boolean bindThirdParty(int thirdPartyType, String at, String uid,
            int expireTime, final ResultListener l) {
        // Builds a PBindThirdPartyReq stamped with the logged-in uid from nm.sdkUserData() plus
        // the caller's token, third-party uid and expiry. The boolean returned by reqlinkd is the
        // only synchronous result; the outcome arrives later on l.
        NetModel nm = getModel(NetModel.class);
        PBindThirdPartyReq req = new PBindThirdPartyReq();
        req.f0uid = nm.sdkUserData().uid;
        req.f1thrid_party_type = thirdPartyType;
        req.f2access_token = at;
        req.f3third_party_uid = uid;
        req.f4expire_time = expireTime;
        return nm.reqlinkd(537623, req,
                537879, PBindThirdPartyResp.class,
                new ResResultListener<PBindThirdPartyResp>() {
                    // The response body is never read, so success is forwarded with no data. On
                    // failure only reason reaches l, and reqSeq is dropped.
                    @Override
                    public void onOpSuccess(PBindThirdPartyResp resp) {
                        l.onOpSuccess();
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        l.onOpFailed(reason);
                    }
                });
    }

    // 取消绑定第三方分享
    public boolean unBindThirdParty(int thirdPartyType, final ResultListener l) {
        NetModel nm = getModel(NetModel.class);
        // Only the uid and platform type are sent, so unbinding needs no token.
        PUnBindThirdPartyReq req = new PUnBindThirdPartyReq();
        req.f0uid = nm.sdkUserData().uid;
        req.f1thrid_party_type = thirdPartyType;
        return nm.reqlinkd(538135, req,
                538391, PUnBindThirdPartyResp.class,
                new ResResultListener<PUnBindThirdPartyResp>() {
                    @Override
                    public void onOpSuccess(PUnBindThirdPartyResp resp) {
                        l.onOpSuccess();
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        l.onOpFailed(reason);
                    }
                });
    }

    // 检测是否绑定第三方分享
    public boolean checkThirdParty(final ResultListener l) {
        // PCheckThirdPartyResp is received but its contents are ignored, so l learns only whether
        // the request itself succeeded, not which platforms are bound.
        NetModel nm = getModel(NetModel.class);
        PCheckThirdPartyReq req = new PCheckThirdPartyReq();
        req.f0uid = nm.sdkUserData().uid;
        return nm.reqlinkd(538647, req,
                538903, PCheckThirdPartyResp.class,
                new ResResultListener<PCheckThirdPartyResp>() {
                    @Override
                    public void onOpSuccess(PCheckThirdPartyResp resp) {
                        l.onOpSuccess();
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        l.onOpFailed(reason);
                    }
                });
    }

    // 分享接口
    public boolean batchShareThirdParty(JSONObject jo, final ResultListener l) {
        NetModel nm = getModel(NetModel.class);
        PBatchShareThirdPartyReq req = new PBatchShareThirdPartyReq();
        req.f0uid = nm.sdkUserData().uid;
        // jo is serialized whole with toString() into share_content; a null jo throws
        // NullPointerException here, before any request is sent.
        req.f1share_content = jo.toString();
        return nm.reqlinkd(539159, req,
                539415,
                PBatchShareThirdPartyResp.class,
                new ResResultListener<PBatchShareThirdPartyResp>() {
                    @Override
                    public void onOpSuccess(PBatchShareThirdPartyResp resp) {
                        l.onOpSuccess();
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        l.onOpFailed(reason);
                    }
                });
    }

    /**
     * Reported to ShareCallback.onSuccess: API after a Sina Weibo upload completes through
     * StatusesAPI, CLIENT when the content was handed to another app or SDK. None of the methods
     * below report SDK.
     */
    public enum ShareType {
        API, SDK, CLIENT
    };

    /**
     * Bitmap variant; timeline selects the friend or timeline target, as chosen by the public
     * wrappers. Unlike the Uri and URL variants it does not catch exceptions from sharePhoto, so
     * one thrown there propagates to the caller and cb gets neither result.
     */
    private void shareToWeixin(final Activity activity, final Bitmap bmp,
            final String description, boolean timeline,
            final ShareCallback cb) {
        if (!CheckInstallationUitls.isWeixinInstalled(activity)) {
            // weixin not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }
        // A new ShareWeiXin instance is created for each share. onSuccess follows as soon as
        // sharePhoto returns, without waiting for any reply from the other app.
        ShareWeiXin sw = ShareWeiXin.createInstance(activity, WEIXIN_APPID);
        sw.sharePhoto(bmp, description, timeline);
        cb.onSuccess(ShareType.CLIENT);
    }

    private void shareToWeixin(final Activity activity, final Uri uri,
            final String description, boolean timeline,
            final ShareCallback cb) {
        if (!CheckInstallationUitls.isWeixinInstalled(activity)) {
            // weixin not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }
        ShareWeiXin sw = ShareWeiXin.createInstance(activity, WEIXIN_APPID);
        try {
            // A failure here is reported through ShareException.shareException with the exception
            // message, and the early return keeps onSuccess from also firing.
            sw.sharePhoto(uri, description, timeline);
        } catch (Exception e) {
            cb.onFailed(ShareException.shareException(e.getMessage()));
            return;
        }
        cb.onSuccess(ShareType.CLIENT);
    }

    private void shareToWeixin(final Activity activity, final String photoURL,
            final String description, boolean timeline,
            final ShareCallback cb) {
        if (!CheckInstallationUitls.isWeixinInstalled(activity)) {
            // weixin not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }
        ShareWeiXin sw = ShareWeiXin.createInstance(activity, WEIXIN_APPID);
        try {
            sw.sharePhoto(photoURL, description, timeline);
        } catch (Exception e) {
            // Built with the constructor and code 2 directly, rather than through the
            // shareException factory that the Uri overload uses.
            cb.onFailed(new ShareException(2, e
                    .getMessage()));
            return;
        }
        cb.onSuccess(ShareType.CLIENT);
    }

    /**
     * The Friend wrappers pass timeline=false and the TimeLine wrappers pass true. Each overload
     * matches one of the three private content forms: Bitmap, Uri or URL string.
     */
    public void shareToWeixinFriend(final Activity activity, final Bitmap bmp,
            final String description, final ShareCallback cb) {
        shareToWeixin(activity, bmp, description, false, cb);
    }

    public void shareToWeixinFriend(final Activity activity, final Uri uri,
            final String description, final ShareCallback cb) {
        shareToWeixin(activity, uri, description, false, cb);
    }

    public void shareToWeixinFriend(final Activity activity,
            final String photoURL, final String description,
            final ShareCallback cb) {
        shareToWeixin(activity, photoURL, description, false, cb);
    }

    public void shareToWeixinTimeLine(final Activity activity,
            final Bitmap bmp, final String description, final ShareCallback cb) {
        shareToWeixin(activity, bmp, description, true, cb);
    }

    public void shareToWeixinTimeLine(final Activity activity,
            final Uri imageUri, final String description,
            final ShareCallback cb) {
        shareToWeixin(activity, imageUri, description, true, cb);
    }

    public void shareToWeixinTimeLine(final Activity activity,
            final String photoURL, final String description,
            final ShareCallback cb) {
        shareToWeixin(activity, photoURL, description, true, cb);
    }

    // by client
    public static void shareToWeixinFriendByClient(final Activity activity,
            final ArrayList<Uri> imageUris, final String description,
            final ShareCallback cb) {
        // Static, so it needs no model instance. Bypasses ShareWeiXin and targets a named activity
        // in package com.tencent.mm directly with ACTION_SEND_MULTIPLE, putting the Uri list under
        // EXTRA_STREAM.
        if (!CheckInstallationUitls.isWeixinInstalled(activity)) {
            // weixin not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }

        Intent intent = new Intent();
        // The explicit ComponentName means no chooser appears. If that activity is absent even
        // though the installation check passed, startActivity throws ActivityNotFoundException to
        // the caller.
        ComponentName comp = new ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUris);
        intent.putExtra(Intent.EXTRA_TEXT, description);
        // Kdescription carries the same text as an extra alongside EXTRA_TEXT.
        intent.putExtra("Kdescription", description);
        // setFlags replaces any flags set earlier on this Intent, leaving only
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
        // onSuccess is reported right after startActivity returns, without waiting for the other
        // app.
        cb.onSuccess(ShareType.CLIENT);
    }

    public static void shareToWeixinTimeLineByClient(final Activity activity,
            final ArrayList<Uri> imageUris, final String description,
            final ShareCallback cb) {
        if (!CheckInstallationUitls.isWeixinInstalled(activity)) {
            // weixin not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }

        Intent intent = new Intent();
        // Same as the friend variant but targets the timeline activity, and it sets only
        // Kdescription, not EXTRA_TEXT, for the caption.
        ComponentName comp = new ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUris);
        intent.putExtra("Kdescription", description);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
        cb.onSuccess(ShareType.CLIENT);
    }

    /**
     * Shared by the QQ friend and QZone entry points. isLocalImage chooses whether path goes under
     * imageLocalUrl or imageUrl, and isQZone adds the cflag entry; otherwise the same params
     * bundle goes to Tencent.shareToQQ.
     */
    private void sharetToQQ(final Activity activity, String path,
            boolean isLocalImage, boolean isQZone, final ShareCallback cb) {
        if (!CheckInstallationUitls.isQQInstalled(activity)) {
            // qq not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }
        // The Tencent instance and params are final so the deferred block below can capture them.
        final Tencent tencent = Tencent.createInstance(QQ_API_APPID, activity);
        final Bundle params = new Bundle();
        if (isLocalImage) {
            params.putString("imageLocalUrl", path);
        } else {
            params.putString("imageUrl", path);
        }
        // req_type is fixed for every call; only cflag differs between friend and QZone shares,
        // and it is left out entirely for friend shares.
        params.putInt("req_type", 5);
        if (isQZone) {
            params.putInt("cflag", 1);
        }

        // onSuccess(CLIENT) is reported before the share is even scheduled, so a later onError can
        // still deliver onFailed to the same cb. onCancel and onComplete report nothing.
        cb.onSuccess(ShareType.CLIENT);
        // The shareToQQ call runs in a VLBlock scheduled on VLTaskScheduler.instance rather than
        // inline; the canceled flag passed to process is not checked.
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                tencent.shareToQQ(activity, params, new IUiListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onComplete(Object response) {
                    }

                    @Override
                    public void onError(UiError e) {
                        cb.onFailed(ShareException.shareException());
                    }
                });
            }
        });
    }

    /**
     * Passes isLocalImage=true and isQZone=false, so imagePath is treated as a local file and sent
     * to QQ friends.
     */
    public void shareToQQFriend(final Activity activity,
            final String imagePath, final ShareCallback cb) {
        sharetToQQ(activity, imagePath, true, false, cb);
    }

    // by client
    public void shareToQQFriendByClient(final Activity activity,
            final ArrayList<Uri> imageUris, final String description,
            final ShareCallback cb) {
        // Uses setPackage, so Android picks a matching activity inside com.tencent.mobileqq;
        // unlike the Weixin client paths, no activity class is named.
        if (!CheckInstallationUitls.isQQInstalled(activity)) {
            // qq not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.putExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.tencent.mobileqq");
        intent.putExtra("Kdescription", description);
        activity.startActivity(intent);
        cb.onSuccess(ShareType.CLIENT);
    }

    /**
     * The only QQ entry point where the caller chooses between a local path and a remote URL; the
     * three-argument overload below fixes isLocalImage to true.
     */
    public void shareToQQZone(final Activity activity, final String path,
            boolean isLocalImage, final ShareCallback cb) {
        sharetToQQ(activity, path, isLocalImage, true, cb);
    }

    public void shareToQQZone(final Activity activity,
            final String imagePath, final ShareCallback cb) {
        sharetToQQ(activity, imagePath, true, true, cb);
    }

    public void shareToQQZoneByClient(final Activity activity,
            final ArrayList<Uri> imageUris, final String description,
            final ShareCallback cb) {
        // Checks for the QZone app rather than QQ, matching the com.qzone package the Intent is
        // sent to.
        if (!CheckInstallationUitls.isQQZoneInstalled(activity)) {
            // qqzone not installed
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.putExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.qzone");
        intent.putExtra("Kdescription", description);
        activity.startActivity(intent);
        cb.onSuccess(ShareType.CLIENT);
    }

    public void shareToSinaWeibo(final Activity activity,
            final String photoURL, final String description,
            final ShareCallback cb) {

        // A URL photo always goes through the API here. A setup SNSException ends in
        // oauthException, and SNS binding is never attempted.
        try {
            SNS.setupPlatform(SNSType.SNSSinaWeibo,
                    Constants.getAppKey(SNSType.SNSSinaWeibo),
                    Constants.getRedirectUrl(SNSType.SNSSinaWeibo),
                    Constants.getScope(SNSType.SNSSinaWeibo));

        } catch (SNSException e) {
            cb.onFailed(ShareException.oauthException());
            return;
        }
        SNS.bindWithCallback(activity, SNSType.SNSSinaWeibo, new SNSCallback() {
            @Override
            public void done(SNSBase snsBase, SNSException exception) {
                if (exception != null) {
                    cb.onFailed(ShareException.oauthException());
                } else {
                    // Converts the stored expiry into seconds from now for Oauth2AccessToken. If
                    // mExpiresAt parses to a time 7,200,000 ms ahead, expiresIn is 7200 and is
                    // passed as "7200"; an expiry already past gives a negative value.
                    long expiresIn = (Utils
                            .dateFromString(snsBase.mExpiresAt).getTime() - System
                            .currentTimeMillis()) / 1000;
                    Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(
                            snsBase.mAccessToken, String.valueOf(expiresIn));
                    StatusesAPI api = new StatusesAPI(oauth2AccessToken);
                    // The three nulls fill optional arguments of uploadUrlText. Success is
                    // reported as API only when onComplete fires, and the response text is not
                    // inspected.
                    api.uploadUrlText(description, photoURL, null, null, null,
                            new RequestListener() {
                                @Override
                                public void onWeiboException(
                                        WeiboException e) {
                                    cb.onFailed(ShareException
                                            .shareException());
                                }

                                @Override
                                public void onComplete(String response) {
                                    cb.onSuccess(ShareType.API);
                                }
                            });
                }
            }
        });
    }

    public void shareToSinaWeibo(final Activity activity, final Uri imageUri,
            final String description, final ShareCallback cb) {
        // Chooses the route by installation. With the Sina Weibo app present, the single Uri is
        // wrapped in a one-element list, sent by Intent and reported as CLIENT; without it, the
        // upload goes through shareToSinaWeiboByApi, which later reports API or a failure.
        if (CheckInstallationUitls.isSinaWeiboInstalled(activity)) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(imageUri);
            // Resolves to the private three-argument overload, which starts the Intent but reports
            // nothing itself, so onSuccess is sent here.
            shareToSinaWeiboByClient(activity, uris, description);
            cb.onSuccess(ShareType.CLIENT);
        } else {
            shareToSinaWeiboByApi(activity, imageUri, description, cb);
        }

    }

    // by client
    public void shareToSinaWeiboByClient(final Activity activity, final ArrayList<Uri> imageUris,
            final String description, final ShareCallback cb) {
        // Unlike the Uri overload, there is no API fallback here: a missing app fails with
        // clientNotInstalledException.
        if (CheckInstallationUitls.isSinaWeiboInstalled(activity)) {
            shareToSinaWeiboByClient(activity, imageUris, description);
            cb.onSuccess(ShareType.CLIENT);
        } else {
            cb.onFailed(ShareException.clientNotInstalledException());
        }

    }

    // by api
    private void shareToSinaWeiboByApi(final Activity activity, final Uri uri,
            final String description, final ShareCallback cb) {
        // Same setup and binding as the URL variant, but the image must be decoded into a Bitmap
        // before uploading.
        try {
            SNS.setupPlatform(SNSType.SNSSinaWeibo,
                    Constants.getAppKey(SNSType.SNSSinaWeibo),
                    Constants.getRedirectUrl(SNSType.SNSSinaWeibo),
                    Constants.getScope(SNSType.SNSSinaWeibo));

        } catch (SNSException e) {
            cb.onFailed(ShareException.oauthException());
            return;
        }
        SNS.bindWithCallback(activity, SNSType.SNSSinaWeibo, new SNSCallback() {
            @Override
            public void done(SNSBase snsBase, SNSException exception) {
                if (exception != null) {
                    cb.onFailed(ShareException.oauthException());
                } else {
                    long expiresIn = (Utils
                            .dateFromString(snsBase.mExpiresAt).getTime() - System
                            .currentTimeMillis()) / 1000;
                    Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(
                            snsBase.mAccessToken, String.valueOf(expiresIn));
                    StatusesAPI api = new StatusesAPI(oauth2AccessToken);
                    Bitmap bmp = null;
                    try {
                        // The Uri is decoded through the activity's ContentResolver inside the
                        // bind callback. Any failure, such as an unreadable Uri, ends in
                        // otherException with its message and skips the upload.
                        bmp = MediaStore.Images.Media.getBitmap(
                                activity.getContentResolver(), uri);
                    } catch (Exception e1) {
                        cb.onFailed(ShareException.otherException(e1
                                .getMessage()));
                        return;
                    }
                    // Uploads the decoded bitmap; as in the URL path, only onComplete leads to
                    // onSuccess(API).
                    api.upload(description, bmp, null, null,
                            new RequestListener() {
                                @Override
                                public void onWeiboException(
                                        WeiboException e) {
                                    cb.onFailed(ShareException
                                            .shareException());
                                }

                                @Override
                                public void onComplete(String response) {
                                    cb.onSuccess(ShareType.API);
                                }
                            });
                }

            }
        });
    }

    /**
     * Makes no installation check and takes no callback; both public callers check
     * isSinaWeiboInstalled and report the result themselves.
     */
    private void shareToSinaWeiboByClient(Activity activity,
            final ArrayList<Uri> imageUris,
            final String description) {
        // Targets a named compose activity inside SINA_WEIBO_PACKAGE_NAME; setComponent below
        // fixes the receiver exactly.
        ComponentName comp = new ComponentName(SINA_WEIBO_PACKAGE_NAME,
                "com.sina.weibo.EditActivity");
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.putExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(comp);
        activity.startActivity(intent);
    }

    public void shareToQQWeiboByClient(final Activity activity, final Uri imageUri,
            final String description, final ShareCallback cb) {
        // Sends a single image with ACTION_SEND rather than SEND_MULTIPLE, so EXTRA_STREAM holds
        // one Uri; the target package is chosen with setPackage.
        if (!CheckInstallationUitls.isQQWeiboInstalled(activity)) {
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.tencent.WBlog");
        activity.startActivity(intent);
        cb.onSuccess(ShareType.CLIENT);
    }

    public void shareToRenRen(final Activity activity, final String imagePath,
            final String description, final ShareCallback cb) {
        // Wraps the single path in a list for ShareRenRen, which receives cb and reports results
        // itself. Only an SNSException thrown synchronously is turned into oauthException here.
        ShareRenRen sr = new ShareRenRen();
        ArrayList<String> photosPath = new ArrayList<String>();
        photosPath.add(imagePath);
        try {
            sr.shareToRenRen(activity, photosPath, description, cb);
        } catch (SNSException e) {
            cb.onFailed(ShareException.oauthException());
        }
    }

    public void shareToRenRenByClient(final Activity activity, final Uri imageUri,
            final String description, final ShareCallback cb) {
        // Same single-image ACTION_SEND pattern as the QQ Weibo client share, aimed at the RenRen
        // package.
        if (!CheckInstallationUitls.isRenRenInstalled(activity)) {
            cb.onFailed(ShareException.clientNotInstalledException());
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.renren.mobile.android");
        activity.startActivity(intent);
        cb.onSuccess(ShareType.CLIENT);
    }

    public void shareToSquare(final VLFragment fragment, final ArrayList<String> photos,
            final String description, final ShareCallback callback) {
        // Delegates entirely to a new ShareSquare with the fragment, photo list and callback;
        // nothing here checks installation or reports a result.
        ShareSquare se = new ShareSquare();
        se.shareToSquare(fragment, photos, description, callback);
    }

}
