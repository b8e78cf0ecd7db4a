/*
 * Fetches offline messages through a DataSource and passes them, grouped by message type, to
 * handlers registered by uri. fetchOffline debounces: each call cancels any pending request and
 * posts a new one 1 s later, so a burst of calls sends one request. The reply reaches onData,
 * which the constructor registers; a parse failure drops it, otherwise an ACK is sent, records
 * from other users are grouped by m_uTextType, and each group goes to its handler in a single
 * call. The Handler is bound to the looper of the constructing thread, so the object must be built
 * on a thread that has one.
 */
package com.yy.sdk.linkd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.yy.sdk.linkd.proto.OfflineMsgRec;
import com.yy.sdk.linkd.proto.OfflineMsgRecList;
import com.yy.sdk.linkd.proto.PCS_OfflineMsgNormalACK;
import com.yy.sdk.linkd.proto.PCS_OfflineMsgRequestNormal;
import com.yy.sdk.linkd.proto.PSC_OfflineMsgRequestNormalRes;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class OfflineProcessor implements UriDataHandler {
	public static interface IBatchQueryGroupChatMessageListener{
		public void onQueryNewGroups(HashSet<Long> groups);
		public void onQueryDeleteGroups(HashSet<Long> groups);
		public void onQueryHaveNewMessage(HashSet<Long> groups);
	}
	private Handler mHandler = new Handler();
	private DataSource mDataSource;
	private SDKUserData mUserData;
	/**
	 * Message type to handler; types with no handler are logged and dropped.
	 */
	private SparseArray<OfflineUriDataHandler> mOfflineUriHandlers = new SparseArray<OfflineUriDataHandler>();

	public OfflineProcessor(DataSource dataSource, SDKUserData userData,
			Context context) {
		mDataSource = dataSource;
		mUserData = userData;
		mDataSource.regUriHandler(IProtoHelper.PCS_OfflineMsgRequestNormalResURI, this);
	}

	public void regOfflineUriHandler(int uri, OfflineUriDataHandler h) {
		mOfflineUriHandlers.put(uri, h);
	}

	public void fetchOffline() {
		// 延时1秒后再取
		mHandler.removeCallbacks(mOfflineFetchRunner); // 如果重复则取消上一个
		mHandler.postDelayed(mOfflineFetchRunner, 1000);
	}

	private Runnable mOfflineFetchRunner = new Runnable() {
		@Override
		public void run() {
			PCS_OfflineMsgRequestNormal req = new PCS_OfflineMsgRequestNormal();
			mDataSource.send(IProtoHelper.protoToByteBuffer(
					IProtoHelper.PCS_OfflineMsgRequestNormalURI, req));
			VLDebug.logV("request offline msg");
		}
	};

	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
		// The buffer is switched to little-endian before the header is skipped and the body is
		// read.
		data.order(ByteOrder.LITTLE_ENDIAN);
		if (hasHead) {
			IProtoHelper.skipHeader(data);
		}
		if (uri == IProtoHelper.PCS_OfflineMsgRequestNormalResURI) {
			PSC_OfflineMsgRequestNormalRes o = new PSC_OfflineMsgRequestNormalRes();
			try {
				o.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				o = null;
			}
			// 处理离线消息
			handleOfflineMsg(o);
		}
	}

	@SuppressLint("UseSparseArrays")
	private void handleOfflineMsg(PSC_OfflineMsgRequestNormalRes r) {
		// A null here means the reply failed to parse, so no ACK is sent for it.
		if (r == null) {
			return;
		}
		VLDebug.logV("handleOfflineMsg res msg size:"
				+ ((r.m_MsgListMap == null) ? 0 : r.m_MsgListMap.size()));
		// 向linkd回ACK
		PCS_OfflineMsgNormalACK ack = new PCS_OfflineMsgNormalACK();
		// The ACK is sent before dispatch, even when every record turns out to be the user's own.
		mDataSource
				.send(IProtoHelper.protoToByteBuffer(
						IProtoHelper.PCS_OfflineMsgNormalACKURI, ack));
		// Records of types A, A, B from others give {A: [r1, r2], B: [r3]}, so A's handler is
		// called once with two records in arrival order.
		HashMap<Integer, ArrayList<OfflineMsgRec>> offlineMsgMap = new HashMap<Integer, ArrayList<OfflineMsgRec>>();
		for (OfflineMsgRecList msgList : r.m_MsgListMap.values()) {
			for (OfflineMsgRec msg : msgList.m_MsgList) {
				if (msg.uid == mUserData.uid) continue;
				// 过滤掉自己发出的消息
				final int uri = msg.m_uTextType;
				// The mask prints the type as an unsigned 32-bit value.
				VLDebug.logE("handleOfflineMsg uri:" + (uri & 0xFFFFFFFFL));

				if (!offlineMsgMap.containsKey(uri)) {
					ArrayList<OfflineMsgRec> msgSet = new ArrayList<OfflineMsgRec>();
					msgSet.add(msg);
					offlineMsgMap.put(uri, msgSet);

				} else
					offlineMsgMap.get(uri).add(msg);
			}
		}

		// 分发离线消息
		for (Map.Entry<Integer, ArrayList<OfflineMsgRec>> entry : offlineMsgMap
				.entrySet()) {
			// HashMap order is not defined, so the order between types varies; only the order
			// within a type is kept.
			int uri = entry.getKey();
			ArrayList<OfflineMsgRec> messages = entry.getValue();
			VLDebug.logD("[offline]msg uri=" + uri + ", count="
					+ messages.size());
			OfflineUriDataHandler h = mOfflineUriHandlers.get(uri);
			if (h != null) {
				h.onOfflineData(uri, messages);
			} else {
				VLDebug.logV("onOfflineData UriDataHandler not found for uri="
						+ uri);
			}
		}
	}
}
