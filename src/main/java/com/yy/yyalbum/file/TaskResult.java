/*
 * Mutable pair of a result code and free-text description, handed to the listeners' success and
 * failure callbacks.
 */
package com.yy.yyalbum.file;

public class TaskResult {
	public TaskResultCode resCode;
	public String description;
	
	public TaskResult() {
		
	}
	
	public TaskResult(TaskResultCode status, String desc) {
		this.resCode = status;
		this.description = desc;
	}
	
	@Override
	public String toString() {
		return "resCode:" + resCode + ",descrption:" + description;  
	}
}
