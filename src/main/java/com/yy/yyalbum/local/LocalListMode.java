/*
 * Integer list-mode constants that requestSetListMode passes down to the local photo lists.
 */
package com.yy.yyalbum.local;

// 照片浏览模式
public interface LocalListMode {
	public final int NORMAL = 0;// 普通模式
	public final int SELECTION = 1;// 可操作选择模式（针对相同或者类似功能用户可多选）
	public final int VIEW_NO_SELECTION = 2;// 可查看但禁止选择模式（针对功能完全不同,但又希望复用本地图片浏览UI）
	public final int UPLOAD_CONTROL = 3;// 云上传控制模式
}
