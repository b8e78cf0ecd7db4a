/*
 * Maps numeric result codes to named outcomes; instance scans values in declaration order, and for
 * an unmatched code it logs and returns ERROR_UNKOWN.
 */
package com.yy.yyalbum.file;

import com.yy.yyalbum.vl.VLDebug;

public enum TaskResultCode {
	SUCCESS(0),
	
	FAILURE_CANCEL(201),
	
	FAILURE_PAUSE(202),
	
	FAILURE_NOT_LOGIN(32),
	
	FAILURE_STORAGE_LIMITED(102),
		
	/**
	 * Shares 202 with FAILURE_PAUSE, so instance(202) always returns FAILURE_PAUSE, the one
	 * declared first.
	 */
	FAILURE_NETWORK_NOT_AVAILABLE(202),
	
	//read file failed
	ERROR_FILE_NOT_VALID(108),
	
	//calculate md5 failed
	ERROR_MD5_NOT_VALID(107),
	
	//FILE upload failed
	ERROR_UPLOAD_FAIL(106),
	
	//BLOCK upload failed
	ERROR_UPLOAD_BLOCK_FAIL(105),
	
	//MERGE_BLOCK failed
	ERROR_UPLOAD_MERGE_BLOCK_FAIL(104),
	
	ERROR_UNKOWN(110),
	
	ERROR_NOT_VALID_IMAGE(1), 
	
	ERROR_TOKEN_NOT_VALID(31),
	
	ERROR_BAD_PARAM(33),
	
	ERROR_ACCESS_DB_FAILED(41),
	
	ERR_ACCESS_FS_FAILED(43),
	;
	
	private int mValue;
	
	TaskResultCode(int resCode) {
		this.mValue = resCode;
	}
	
	public int getValue() {
		return mValue;
	}
	
	public static TaskResultCode instance(int value) {
		// For example, instance(33) returns ERROR_BAD_PARAM, and instance(110) returns
		// ERROR_UNKOWN just as an unmatched code does.
		for (TaskResultCode taskResult : TaskResultCode.values()) {
			if (taskResult.getValue() == value) {
				return taskResult;
			}
		}
		
		VLDebug.logD("unknown error. resCode = " + value);
		return ERROR_UNKOWN;
	}
}
