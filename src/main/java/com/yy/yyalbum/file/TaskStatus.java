/*
 * Task lifecycle states with integer codes whose numeric order differs from declaration order;
 * toString maps each code back to its constant's name.
 */
package com.yy.yyalbum.file;

public enum TaskStatus {
	TASK_UNKNOWN(0),
	TASK_NEW(8),
	TASK_WAIT(1),
	TASK_RUNNING(2),
	TASK_PAUSE(7),
	TASK_SUCESS(3),
	TASK_FAILED(4),
	TASK_ERROR(9),
	TASK_CANCELLED(5),
	TASK_FINISH(6)
	;
	private int mValue;
	
	TaskStatus(int value) {
		this.mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	@Override
	public String toString() {
		// This default covers code 0, so TASK_UNKNOWN needs no case, while each code from 1 to 9
		// has its own branch.
		String name = "TASK_UNKNOWN";
		switch (this.mValue) {
			case 1: 
				name = "TASK_WAIT";
				break;
			case 2:
				name = "TASK_RUNNING";
				break;
			case 3:
				name = "TASK_SUCESS";
				break;
			case 4:
				name = "TASK_FAILED";
				break;
			case 5: 
				name = "TASK_CANCELLED";
				break;
			case 6: 
				name = "TASK_FINISH";
				break;
			case 7: 
				name = "TASK_PAUSE";
				break;
			case 8:
				name = "TASK_NEW";
				break;
			case 9:
				name = "TASK_ERROR";
				break;
		}
		return name;
	}
}
