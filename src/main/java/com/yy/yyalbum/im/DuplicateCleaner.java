package com.yy.yyalbum.im;

import android.annotation.SuppressLint;

import com.yy.yyalbum.vl.VLDebug;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Tracks recently seen sequence numbers per URI so a message delivered twice can be spotted; every
 * map access is guarded by a lock on the map object itself.
 */
@SuppressLint("UseSparseArrays")
public class DuplicateCleaner {
    /**
     * One sliding window per URI: mSeqVector keys on seq alone, mLongSeqVector on uid and seq
     * packed together; each holds at most mMaxlimit entries, oldest first.
     */
    static class SeqRecorder {
        int mUri;
        int mMaxlimit = 100;
        Vector<Integer> mSeqVector = new Vector<Integer>();
        Vector<Long> mLongSeqVector = new Vector<Long>();
    }

    //全局对象，应去重的发送地址更新时 动态加入
    Map<Integer, SeqRecorder> mSeqRecorder = new HashMap<Integer, SeqRecorder>();

    /**
     * Last seq seen per uid; the whole map is dropped once it holds more than 50 uids, so a uid
     * may be forgotten and its next seq accepted.
     */
    Map<Integer, Integer> mMaxSeqByUids = new HashMap<Integer, Integer>();

    /**
	 * 添加需要执行消息去重的URI
	 */
	public void addDuplicateCheck(int _uri, int _maxLimit) {
		synchronized (mSeqRecorder) {
			SeqRecorder recoder = mSeqRecorder.get(_uri);
			if (null == recoder) {
				recoder = new SeqRecorder();
				recoder.mMaxlimit = _maxLimit;
				recoder.mUri = _uri;
				mSeqRecorder.put(recoder.mUri, recoder);
			}

			int size = recoder.mSeqVector.size();
			recoder.mMaxlimit = _maxLimit;
			// Only mSeqVector is trimmed here; mLongSeqVector shrinks one entry per insert in the
			// three-argument isDuplicateMsg.
			if(size > _maxLimit) {
				for(int i=0;i<size-_maxLimit;i++){
					recoder.mSeqVector.remove(0);
				}
			}
		}
	}
	
	public void removeDuplicateCheck(int uri){
		synchronized (mSeqRecorder) {
			mSeqRecorder.remove(uri);
		}
	}

    /**
     * Returns false when seq is 1 to 9 below the last seq of this uid. An equal seq, a larger seq
     * or a drop of 10 or more is accepted, and the new seq is stored either way, so a rejected seq
     * also lowers the stored maximum.
     */
    public boolean addSeqByUid(int uid, int seq) {
        synchronized (mMaxSeqByUids) {
            boolean ret = true;
            if (mMaxSeqByUids.containsKey(uid)) {
                int curMaxSeq = mMaxSeqByUids.get(uid);
                // Checked after curMaxSeq is read, so this call still compares against the old
                // value and then stores only this uid.
                if (mMaxSeqByUids.size() > 50) {
                    mMaxSeqByUids.clear();
                }
                int seqOffet = curMaxSeq - seq;
                if (seqOffet > 0 && Math.abs(seqOffet) < 10) {
                    VLDebug.logE("addSeqByUid recv uid = " + uid + ", curMaxSeq = " + curMaxSeq + ", seq = " + seq);
                    ret = false;
                }
            }
            mMaxSeqByUids.put(uid, seq);
            return ret;
        }
    }

    public int getMaxSeqByUid(int uid) {
        synchronized (mMaxSeqByUids) {
            if (mMaxSeqByUids.containsKey(uid)) {
                return mMaxSeqByUids.get(uid);
            }
            return 0;
        }
    }

    public void resetMaxSeqByUid(int uid) {
        synchronized (mMaxSeqByUids) {
            if (mMaxSeqByUids.containsKey(uid)) {
                mMaxSeqByUids.remove(uid);
            }
        }
    }

    /**
     * Returns true for a seq already in the window, otherwise records it and returns false; a URI
     * never registered through addDuplicateCheck is never treated as duplicate and is not
     * recorded.
     */
    public boolean isDuplicateMsg(int _uri, int _seq) {
        synchronized (mSeqRecorder) {
            SeqRecorder it = mSeqRecorder.get(_uri);
            if (it == null) {
                return false;
            }
            if (it.mSeqVector.contains(_seq)) {
                return true;
            }
            int curSize = it.mSeqVector.size();
            // Evicts the oldest seq so the window never grows past the limit.
            if (curSize >= it.mMaxlimit) {
                it.mSeqVector.remove(0);
            }
            it.mSeqVector.add(_seq);
            return false;
        }
    }

    /**
     * Forgets a seq so the same seq is accepted again later.
     */
    public void resetDuplicateMsgSeq(int _uri, int _seq) {
        synchronized (mSeqRecorder) {
            SeqRecorder it = mSeqRecorder.get(_uri);
            if(it != null){
            	// The cast makes this remove(Object) by value; remove(int) would treat the seq as
            	// an index.
            	it.mSeqVector.remove((Integer)_seq);
            }
        }
    }

    /**
     * Same check keyed on uid and seq, so equal seqs from different uids do not collide.
     */
    public boolean isDuplicateMsg(int _uri, int _seq, int uid) {
        synchronized (mSeqRecorder) {
            // Uid goes in the high 32 bits. A negative seq sign-extends and overwrites those bits,
            // so for seq below 0 the uid is lost from the key.
            long uid_seq = ((long)uid << 32) | (long)_seq;
            SeqRecorder it = mSeqRecorder.get(_uri);
            if (it == null) {
                return false;
            }
            if (it.mLongSeqVector.contains(uid_seq)) {
                return true;
            }
            int curSize = it.mLongSeqVector.size();
            if (curSize >= it.mMaxlimit) {
                it.mLongSeqVector.remove(0);
            }
            it.mLongSeqVector.add(uid_seq);
            return false;
        }
    }
}
