/*
 * Receives offline messages grouped by type, one call per type for each batch.
 */
package com.yy.sdk.linkd;

import com.yy.sdk.linkd.proto.OfflineMsgRec;

import java.util.List;

public interface OfflineUriDataHandler {
	// 接收按uri分组的离线消息
	void onOfflineData(int uri, List<OfflineMsgRec> messages);
}
