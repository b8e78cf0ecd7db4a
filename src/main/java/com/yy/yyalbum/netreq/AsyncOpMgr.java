/*
 * Keeps a durable queue of outgoing requests whose replies are handled later. Callers first
 * register each operation with regAsyncOp, which keeps the response class and handler in memory
 * keyed by response uri. addReq then copies a serialized request into the async_req table of the
 * user database. loadAll reads every row back and joins it to its registration by response uri, so
 * registration must happen before loading or the rows are skipped. deleteItem removes a row once
 * it has been handled. Every public method is synchronized on the manager, so registration and
 * table access from different threads do not interleave.
 */
package com.yy.yyalbum.netreq;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

public class AsyncOpMgr {
    public interface AsyncDataHandler {
        void onAsyncData(int reqUri, PRespBase resp);
    }

    public static class RegItem {
        public int reqUri;
        public int resUri;
        public Class<? extends PRespBase> resCls;
        public AsyncDataHandler resHandler;
    }

    public static class ReqItem {
        public int id;
        public int reqUri;
        public int resUri;
        public int seq;
        public byte[] data;
    }

    /**
     * Used only by isInList and the duplicate warning; registrations are looked up by response uri
     * through mResUriMap, not by request uri.
     */
    private HashSet<Integer> mReqUriSet = new HashSet<Integer>();
    private SparseArray<RegItem> mResUriMap = new SparseArray<RegItem>();

    public synchronized <T extends PRespBase> void regAsyncOp(int reqUri, int resUri, Class<T> resClass, AsyncDataHandler resHandler) {
        RegItem regItem = new RegItem();
        regItem.reqUri = reqUri;
        regItem.resUri = resUri;
        regItem.resCls = resClass;
        regItem.resHandler = resHandler;

        // A repeated request uri is only logged and the new registration still goes in. The map is
        // keyed by resUri, so a repeat with the same resUri overwrites the old entry, while a
        // different resUri leaves the old entry in place as well.
        if(mReqUriSet.contains(reqUri)) {
            VLDebug.logE("regOffline replace old regItem");
        }

        mReqUriSet.add(reqUri);
        mResUriMap.put(resUri, regItem);
    }

    public synchronized boolean isInList(int reqUri) {
        return mReqUriSet.contains(reqUri);
    }

    public synchronized void addReq(int reqUri, int reqSeq, ByteBuffer buffer, int resUri) {
        // The array is sized to the buffer's limit but get reads from the current position, so the
        // buffer must be at position 0 (for example, just flipped) or get throws
        // BufferUnderflowException; afterwards the buffer's position sits at its limit.
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);

        ReqItem reqItem = new ReqItem();
        reqItem.reqUri = reqUri;
        reqItem.seq = reqSeq;
        reqItem.data = data;
        reqItem.resUri = resUri;

        // The id field stays unset here; only items read back through cursor2AsyncReqItem carry an
        // id.
        saveReq(reqItem);
    }

    private void saveReq(ReqItem reqItem) {
        NetModel netModel = VLApplication.instance().getModel(NetModel.class);
        SQLiteDatabase db = netModel.getUserDatabase();
        // With no user database open the request is not queued anywhere; it is only logged and
        // lost.
        if(db == null) {
            VLDebug.logE("saveReq but db not ready");
            return ;
        }

        String sql = "insert into async_req (req_uri,seq,data,res_uri) values(?,?,?,?)";
        db.execSQL(sql, new Object[] {reqItem.reqUri, reqItem.seq, reqItem.data, reqItem.resUri});
    }

    public synchronized void deleteItem(int seq) {
        NetModel netModel = VLApplication.instance().getModel(NetModel.class);
        SQLiteDatabase db = netModel.getUserDatabase();
        if(db == null) {
            VLDebug.logE("deleteItem but db not ready");
            return ;
        }

        // Matches on seq, so every row sharing that sequence number is removed, not just one.
        String sql = "delete from async_req where seq=?";
        db.execSQL(sql, new Object[] {seq});
    }

    /**
     * Column names must match the async_req table; getColumnIndex returns -1 for a missing column
     * and the following getter would then fail.
     */
    private ReqItem cursor2AsyncReqItem(Cursor cursor) {
        ReqItem ret = new ReqItem();
        ret.id = cursor.getInt(cursor.getColumnIndex("id"));
        ret.seq = cursor.getInt(cursor.getColumnIndex("seq"));
        ret.reqUri = cursor.getInt(cursor.getColumnIndex("req_uri"));
        ret.data = cursor.getBlob(cursor.getColumnIndex("data"));
        ret.resUri = cursor.getInt(cursor.getColumnIndex("res_uri"));
        return ret;
    }

    public synchronized ArrayList<AsyncItem> loadAll() {
        ArrayList<AsyncItem> ret = new ArrayList<AsyncItem>();

        NetModel netModel = VLApplication.instance().getModel(NetModel.class);
        SQLiteDatabase db = netModel.getUserDatabase();
        if(db == null) {
            VLDebug.logE("loadAll but db not ready");
            return ret;
        }

        String sql = "select * from async_req";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ReqItem reqItem = cursor2AsyncReqItem(cursor);

                // A row whose response uri has no registration is skipped but stays in the table,
                // so it is picked up by a later loadAll once that uri is registered.
                RegItem regItem = mResUriMap.get(reqItem.resUri);
                if(regItem == null) {
                    VLDebug.logW("reqItem has not regInfo: reqUri=" + reqItem.reqUri + ", seq=" + reqItem.seq);
                    continue;
                }

                AsyncItem asyncItem = new AsyncItem();
                ret.add(asyncItem);
                asyncItem.req = reqItem;
                asyncItem.reg = regItem;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Looks up by response uri, the same key loadAll uses to pair stored rows with registrations.
     */
    public synchronized RegItem getRegInfo(int resUri) {
        return mResUriMap.get(resUri);
    }
}
