/*
 * Upload operation types defined as distinct power-of-two bit flags, so a set of types is their
 * bitwise OR and membership is tested with a mask, as UploadBlock does for auto backup.
 */
package com.yy.yyalbum.file.upload;

/**
 * 图片上传操作类型定义
 * 
 */
public interface FileOpType {
    /**
     * 分享时上传
     */
    public static final int OP_TYPE_SHARE = 2;
    public static final int OP_TYPE_FACE = 4;
    /**
     * 自动触发的备份时上传
     */
    public static final int OP_TYPE_BACKUP_AUTO = 8;
    /**
     * 手动触发的备份时上传
     */
    public static final int OP_TYPE_BACKUP_NO_AUTO = 16;
    /**
     * 所有备份类型
     */
    public static final int OP_TYPE_BACKUP = OP_TYPE_BACKUP_AUTO | OP_TYPE_BACKUP_NO_AUTO;
    /**
     * 所有 类型
     */
    public static final int OP_TYPE_ALL = OP_TYPE_SHARE | OP_TYPE_FACE | OP_TYPE_BACKUP;
}
