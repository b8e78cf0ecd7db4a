/*
 * Shared limits and sizes for file transfer: per-kind item caps, the charset, the buffer size, the
 * retry count, and byte sizes for the upload cap, the threshold and a block.
 */
package com.yy.yyalbum.file;

public final class Constant {
	public static final int  		MAX_UPLOAD_FILE_ITEM 	= 3;
	public static final int			MAX_UPLOAD_BLOCK_ITEM 	= 3;
	public static final int			MAX_DOWNLOAD_FILE_ITEM 	= 3;
	
	public static final String 		DEFAULT_CHARSET 			= "UTF-8";
	public static final int			BUFFER_SIZE 				= 4 * 1024;
	public static final int 		MAX_RETRY_COUNT 			= 3;
	public static final int			MAX_UPLOAD_SIZE			= 20 * 1024 * 1024; //only support 20 megabytes upload.
	/**
	 * 700 * 1024 is 716800 bytes, which is above the 512000-byte DEFAULT_BLOCK_SIZE.
	 */
	public static final int 		DEFAULT_THRESHOLD_SIZE 	= 700 * 1024;
	public static final int 		DEFAULT_BLOCK_SIZE 		= 500 * 1024;
}
