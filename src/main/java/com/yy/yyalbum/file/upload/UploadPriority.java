package com.yy.yyalbum.file.upload;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Orders queued uploads by operation-type bits; smaller sorts first.
 */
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
	 * A fair lock, so a writer changing the type is not starved by frequent comparisons.
	 */
	private ReadWriteLock mLock = new ReentrantReadWriteLock(true);

	// bit 0x2 sorts first, then bit 0x10, then everything else
	@Override
	public int compareTo(UploadPriority another) {
		// Only this object's lock is held; another.mOpType is read without taking its lock.
		mLock.readLock().lock();
		try {
			if(this.mOpType == another.mOpType)
				return 0;
			
			if((this.mOpType & 2) == 2) {
				if((another.mOpType & 2) == 2) {
					return 0;
				} else {
					return -1;
				}
			}
			
			if((this.mOpType & 0x10) == 0x10) {
				if((another.mOpType & 0x10) == 0x10) {
					return 0;
				} else {
					if((another.mOpType & 2) == 2) {
						return 1;
					} else {
						return -1;
					}
				}
			}
			
			if((another.mOpType & 2) == 2) {
				return 1;
			}
			
			if((another.mOpType & 0x10) == 0x10) {
				return 1;
			}
			
			return 0;
		} finally {
			mLock.readLock().unlock();
		}
	}
}
