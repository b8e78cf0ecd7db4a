/*
 * Gives upload tasks an operation-type bit mask and a natural ordering by that mask, so share
 * uploads come first and non-auto backups second. A fair read-write lock guards reads and writes
 * of the mask through the getter, the setter and compareTo.
 */
package com.yy.yyalbum.file.upload;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UploadPriority implements Comparable<UploadPriority>{
	protected int mOpType;   //操作类型
	
	public UploadPriority(int opType) {
		mOpType = opType;
	}
	
	public int getOpType() {
		mLock.readLock().lock();
		try {
			return mOpType;
		} finally {
			mLock.readLock().unlock();
		}
	}
	
	public void setOpType(int opType) {
		mLock.writeLock().lock();
		try {
			mOpType = opType;
		} finally {
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Fair mode hands the lock to waiting threads roughly in arrival order.
	 */
	private ReadWriteLock mLock = new ReentrantReadWriteLock(true);

	// OP_TYPE_SHARE sorts first, then OP_TYPE_BACKUP_NO_AUTO, then everything else
	@Override
	public int compareTo(UploadPriority another) {
		// A negative result means this task comes first. Example: this has the OP_TYPE_SHARE bit
		// and another has only OP_TYPE_BACKUP_NO_AUTO, so the result is -1 and the reverse
		// comparison gives 1. Two tasks with neither bit compare as 0. Only this object's lock is
		// held while another.mOpType is read.
		mLock.readLock().lock();
		try {
			if(this.mOpType == another.mOpType)
				return 0;
			
			if((this.mOpType & FileOpType.OP_TYPE_SHARE) == FileOpType.OP_TYPE_SHARE) {
				if((another.mOpType & FileOpType.OP_TYPE_SHARE) == FileOpType.OP_TYPE_SHARE) {
					return 0;
				} else {
					return -1;
				}
			}
			
			if((this.mOpType & FileOpType.OP_TYPE_BACKUP_NO_AUTO) == FileOpType.OP_TYPE_BACKUP_NO_AUTO) {
				if((another.mOpType & FileOpType.OP_TYPE_SHARE) == FileOpType.OP_TYPE_SHARE) {
					return 1;
				} else {
					if((another.mOpType & FileOpType.OP_TYPE_BACKUP_NO_AUTO) == FileOpType.OP_TYPE_BACKUP_NO_AUTO) {
						return 0;
					} else {
						return -1;
					}
				}
			}
			
			if((another.mOpType & FileOpType.OP_TYPE_SHARE) == FileOpType.OP_TYPE_SHARE) {
				return 1;
			}
			
			if((another.mOpType & FileOpType.OP_TYPE_BACKUP_NO_AUTO) == FileOpType.OP_TYPE_BACKUP_NO_AUTO) {
				return 1;
			}
			
			return 0;
		} finally {
			mLock.readLock().unlock();
		}
	}
}
