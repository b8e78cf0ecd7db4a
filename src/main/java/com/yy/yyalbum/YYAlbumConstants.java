/*
 * Shared integer ids for app events, grouped by feature, plus base URLs for file upload, download,
 * sharing and GPS queries. Ids are grouped by decimal hundreds, and most groups start at their
 * hundred plus one; upload and backup share the 300s, from 301 and from 321. Every value here is
 * distinct, and a new id must not reuse one.
 */
package com.yy.yyalbum;

public interface YYAlbumConstants {
    // message id
    public final static int MSG_LOGIN_ST_LOGINED                = 0x1;          // login
    public final static int MSG_LOGIN_ST_OFFLINED               = 0x2;          // offline
    
    public final static int MSG_LOGIN_ST_LGOUTED                = 0x3;          // 登出事件
    public final static int MSG_LOGIN_ST_ONLINED                = 0x4;          // 上线事件

    /**
     * Photo ids run from 0x65 = 101 to 0x6F = 111.
     */
    public final static int MSG_PHOTOINFO_ADDED                 = 0x65;         // new photo arrived

    public final static int MSG_PHOTOINFO_POIGROUP_CHANGED      = 0x66;         // photos in poi_group changed

    public final static int MSG_PHOTOINFO_LOCAL_CHANGED         = 0x67;         // photos in local gallery changed

    public final static int MSG_PHOTOINFO_CLOUD_CHANGED         = 0x68;         // photo in cloud changed

    public final static int MSG_PHOTOINFO_PRIVACY_CHANGED       = 0x69;         // photo[s] be set or unset privacy photo

    public final static int MSG_PHOTO_ADDED_TO_CLOUD            = 0x6A;         // photo added to cloud
    public final static int MSG_PHOTO_REMOVED_FROM_CLOUD        = 0x6B;         // photo removed from cloud
    public final static int MSG_PHOTO_DSYNC_DONE                = 0x6C;
    public final static int MSG_PHOTO_LSYNC_DONE                = 0x6D;

    public final static int MSG_PHOTO_REMOVED                   = 0x6E;         // photo removed from local

    public final static int MSG_PHOTO_LOCAL_SCAN_DONE           = 0x6F;         // 本地相册扫描完毕

    /**
     * Face ids run from 0xC9 = 201 to 0xCD = 205.
     */
    public final static int MSG_FACES_ADDED                     = 0xC9;         // faces added
    public final static int MSG_FACES_REMOVED                   = 0xCA;         // faces removed
    public final static int MSG_FACES_CHANGE                    = 0xCB;         // faces changed

    public final static int MSG_FACE_DETECT_PROGRESS            = 0xCC;         // 人脸检测进度

    public final static int MSG_FACE_DETECT_DONE                = 0xCD;         // 人脸检测完毕

    /**
     * Album ids run from 0x1F5 = 501 to 0x1F9 = 505. They are listed before the 300s groups but
     * are numerically above them.
     */
    public final static int MSG_ALBUMINFO_ADD                   = 0x1F5;        // album add
    public final static int MSG_ALBUMINFO_CHANGED               = 0x1F6;        // album info changed
    public final static int MSG_ALBUMINFO_REMOVE                = 0x1F7;        // album remove

    public final static int MSG_ALBUMPHOTO_CHANGED              = 0x1F8;        // 相册内照片发生变化

    public final static int MSG_PHOTO_REMOVED_FROM_CACHE        = 0x1F9;        // 图片从缓存的云相册内移除

    /**
     * Upload ids run from 0x12D = 301 to 0x131 = 305.
     */
    public final static int MSG_FILE_UPLOAD_SUCCEESS            = 0x12D;
    public final static int MSG_UPLOAD_LIST_LOAD_DONE           = 0x12E;
    public final static int MSG_UPLOAD_LIST_COUNT_CHANGE        = 0x12F;
    public final static int MSG_UPLOAD_STATUS_CHANGED           = 0x130;
    public final static int MSG_UPLOAD_MD5_INVALID              = 0x131;
    
    /**
     * Backup task ids continue the 300s block, from 0x141 = 321 to 0x146 = 326.
     */
    public final static int MSG_BACKUP_ADDED                    = 0x141;
    public final static int MSG_BACKUP_FAILED                   = 0x142;
    public final static int MSG_BACKUP_UPLOADED                 = 0x143;
    public final static int MSG_BACKUP_CANCELED                 = 0x144;        // file backup canceled
    public final static int MSG_BACKUP_PAUSED                   = 0x145;        // 任务暂停
    public final static int MSG_BACKUP_RESUMED                  = 0x146;        // 任务恢复

    /**
     * Ids 0x191 = 401 to 0x193 = 403.
     */
    public final static int MSG_PHOTO_BACKUP_START              = 0x191;
    public final static int MSG_PHOTO_BACKUP_CANCEL             = 0x192;

    public final static int MSG_FILE_DELETED                    = 0x193;        // 文件被删除

    /**
     * Ids 0x259 = 601 to 0x25B = 603.
     */
    public final static int MSG_INVITATION_LIST_CHANGED         = 0x259;

    public final static int MSG_WATERMARK_UPDATED               = 0x25A;

    public final static int MSG_GPS_QUERY_UPDATE                = 0x25B;

    /**
     * Ids 0x2BD = 701 to 0x2BF = 703.
     */
    public final static int MSG_NEW_POST_MESSAGE_COUNT_CHANGE   = 0x2BD;        // 未读数量发生变化

    public final static int MSG_NEW_FANS_COUNT_CHANGE           = 0x2BE;        // 新粉丝数量变化

    public final static int MSG_OFFICIAL_USER_CHANGE            = 0x2BF;        // 官方用户列表变化

    /**
     * Ids 0x321 = 801 and 0x322 = 802.
     */
    public final static int MSG_CACHE_MOBILE_SWITCH_CHANGE      = 0x321;        // 移动网络缓存开关发生变化

    public final static int MSG_AUTO_BACKUP_SWITCH_CHANGE       = 0x322;        // 自动备份开关发生变化

    /**
     * Ids 0x385 = 901 to 0x387 = 903.
     */
    public final static int MSG_SEND_IM_MESSAGE                 = 0x385;        // 发送一条新IM消息

    public final static int MSG_SHARE_TO_SQUARE                 = 0x386;        // 分享到广场

    public final static int MSG_CLOUD_SPACE_SIZE_CHANGED        = 0x387;        // 用户云空间大小变化了

    /**
     * Upload, download and share use one and the same host string; GPS queries use a different
     * one.
     */
    public final static String HOST_FILE_UPLOAD = "http://api.albumhost.example";
    public final static String HOST_FILE_DOWNLOAD = "http://api.albumhost.example";
    public final static String HOST_FILE_SHARE = "http://api.albumhost.example";
    public final static String HOST_GPS_QUERY = "http://api.geohost.example";
}
