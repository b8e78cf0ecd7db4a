/*
 * Picks and holds one connection to a load-balancing server, then acts as the data source and URI
 * dispatcher for it. selectFastestLink clears old links and starts compareSpeed. That starts one
 * lookup thread per host name, each taking a cached address list or else resolving by DNS. Each
 * lookup posts its result back to mCallHandler. Up to three random addresses per list get an
 * LbsLink, and those links call back onConnected or onError. The first link to connect becomes
 * mSelectedLink (guarded by mSelectedLinkSync), pending links sit in mConnectingLinks, mCompareSeq
 * drops stale lookups, and a timeout ends any attempt with no winner.
 */
package com.yy.sdk.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.EnsureSender;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.udata.YYTimeouts;
import com.yy.yyalbum.vl.VLDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class LbsLinkManager implements DataSource, UriDataHandler {
	/**
	 * Host names used when the stored index is 1 or any value other than 2.
	 */
	private static final String PRE_PUBLISH_LBS_SERVER_ADDR = "lbs.example";
	private static final String PRE_PUBLISH_WT_LBS_SERVER_ADDR = "wt.lbs.example";
	private static final String PRE_PUBLISH_HK_LBS_SERVER_ADDR = "hk.lbs.example";
	/**
	 * Handed whole to LbsLink.openLink for every address that is tried.
	 */
	private static final short PRE_PUBLISH_LBS_PORTS[] = {
			14001, 15001, 16001
	};
	private static final String ET_LBS_SERVER_ADDR = "203.0.113.63";
	private static final String ET_WT_LBS_SERVER_ADDR = "203.0.113.63";
	private static final short ET_LBS_PORTS[] = {
			14001, 15001, 16001
	};

	/**
	 * The same name serves as both the SharedPreferences file and its key. The constructor reads
	 * the index with default 1, and selectLbs writes it.
	 */
	private static final String LBS_IDX_KEY = "lbsIndex";
	private static final String PREF_NAME = "lbsIndex";
	/**
	 * Caps how many addresses from one looked-up list get a link in one attempt; getRandomAddress
	 * draws this many.
	 */
	private static int LBS_CONN_MAX_LIMIT = 3; // 连接结点的个数限制

	/**
	 * These names are the cache file names in the app files directory used by loadAddrs, saveAddrs
	 * and clearAddrs.
	 */
	private static final String LBS_NAME = "LBS";
	private static final String WT_LBS_NAME = "WT_LBS";
	private static final String HK_LBS_NAME = "HK_LBS";

	/**
	 * Each lookup thread in getLBSAddrs makes exactly one of these calls per seq, so one attempt
	 * gets two or three calls on mCallHandler's thread.
	 */
	interface GetLbsAddrsListener {
		public void onGetSuccess(int seq, ArrayList<InetAddress> addrs);
		public void onGetFailed(int seq);
	}

	/**
	 * Gets true when a link is chosen or already exists. Gets false on timeout, on reaching
	 * DNS_FAIL_THRES, or when the last pending link of an attempt fails.
	 */
	public interface OnLbsLinkConnectListener {
		public void onLbsLinkConnect(boolean pIsSuccess);
	}

	private Context mContext;
    private EnsureSender mEnsureSender;
	private OnLbsLinkConnectListener mConnectListener;
	/**
	 * Set only by setLbsAddr; a null HK_LBS_ADDR makes getLBSAddrs start two lookup threads
	 * instead of three.
	 */
	private String LBS_ADDR = PRE_PUBLISH_LBS_SERVER_ADDR;
	private String WT_LBS_ADDR = PRE_PUBLISH_WT_LBS_SERVER_ADDR;
	private String HK_LBS_ADDR = PRE_PUBLISH_HK_LBS_SERVER_ADDR;
	private short[] PORTS = PRE_PUBLISH_LBS_PORTS;
	/**
	 * Matches the number of lookup threads, 3 with the HK host and 2 without it. Failure is
	 * therefore reported only after every list failed to lookup or yielded no link.
	 */
	private int DNS_FAIL_THRES = 3;

	/**
	 * Links opened and not yet connected or failed, guarded by locking the list itself.
	 */
	private ArrayList<LbsLink> mConnectingLinks = new ArrayList<LbsLink>();
	/**
	 * The first link that connected, or null when no link is usable.
	 */
	private LbsLink mSelectedLink = null;
	private Object mSelectedLinkSync = new Object();
	/**
	 * Set true by selectFastestLink and false by reportConnectResult, without a lock.
	 */
	private boolean mIsConnecting;
	/**
	 * Bumped once per attempt; lookup results carrying an older value are ignored, so a slow
	 * thread from an earlier attempt opens no links.
	 */
	private int mCompareSeq;
	/**
	 * Created in compareSpeed on the calling thread, so that thread needs a Looper; lookup
	 * results, the timeout and listener calls all run on it.
	 */
	private Handler mCallHandler;
	/**
	 * Reports failure if nothing connected in time, which also deletes the address caches.
	 */
	private Runnable mTimeoutTask = new Runnable() {
		@Override
		public void run() {
			reportConnectResult(false);
		}
	};
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<UriDataHandler>> mHandlers = new HashMap<Integer, ArrayList<UriDataHandler>>();

	public LbsLinkManager(Context pContext, OnLbsLinkConnectListener listener) {
		mContext = pContext;
		mConnectListener = listener;
        mEnsureSender = new EnsureSender(this);
		
		// Mode 0 is private access; index 1 is used until selectLbs stores another.
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
		int lbsIdx = prefs.getInt(LBS_IDX_KEY, 1);
		setLbsAddr(lbsIdx); // 根据lbs的类型，更改重连端口和地址
	}
	
	/**
	 * Index 2 selects fixed literal addresses, no HK host and a threshold of 2. Every other index
	 * behaves like 1, so for example 5 selects the host names.
	 */
	private void setLbsAddr(int lbsIdx) {
		if (lbsIdx == 1) {
			LBS_ADDR = PRE_PUBLISH_LBS_SERVER_ADDR;
			WT_LBS_ADDR = PRE_PUBLISH_WT_LBS_SERVER_ADDR;
			HK_LBS_ADDR = PRE_PUBLISH_HK_LBS_SERVER_ADDR;
			PORTS = PRE_PUBLISH_LBS_PORTS;
			DNS_FAIL_THRES = 3;
		} else if (lbsIdx == 2) {
			LBS_ADDR = ET_LBS_SERVER_ADDR;
			WT_LBS_ADDR = ET_WT_LBS_SERVER_ADDR;
			HK_LBS_ADDR = null;
			PORTS = ET_LBS_PORTS;
			DNS_FAIL_THRES = 2;
		} else {
			LBS_ADDR = PRE_PUBLISH_LBS_SERVER_ADDR;
			WT_LBS_ADDR = PRE_PUBLISH_WT_LBS_SERVER_ADDR;
			HK_LBS_ADDR = PRE_PUBLISH_HK_LBS_SERVER_ADDR;
			PORTS = PRE_PUBLISH_LBS_PORTS;
			DNS_FAIL_THRES = 3;
		}
	}

	/**
	 * commit writes the index synchronously. All links are then closed and all three caches
	 * deleted, so the next selectFastestLink resolves the new hosts instead of reusing old
	 * addresses.
	 */
	public void selectLbs(int lbsIdx) {
		VLDebug.logI("selectLbs: " + lbsIdx);
		setLbsAddr(lbsIdx); // 根据lbs的类型，更改重连端口和地址
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
		prefs.edit().putInt(LBS_IDX_KEY, lbsIdx).commit();
		clearLinks();
		clearAddrs(LBS_NAME);
		clearAddrs(WT_LBS_NAME);
		clearAddrs(HK_LBS_NAME);
	}

	public boolean checkLinkExist() {
		synchronized (mSelectedLinkSync) {
			return mSelectedLink != null;
		}
	}

	/**
	 * Links closed here may still call onError later; onError then sees them outside the current
	 * batch and reports nothing.
	 */
	public void clearLinks() {
		synchronized (mSelectedLinkSync) {
			if (mSelectedLink != null) {
				mSelectedLink.closeLink();
			}
			mSelectedLink = null;
		}
		synchronized (mConnectingLinks) {
			if (mConnectingLinks != null) {
				for (LbsLink link : mConnectingLinks) {
					if (link != null) {
						link.closeLink();
					}
				}
				mConnectingLinks.clear();
			}
		}
        mEnsureSender.reset();
	}

	/**
	 * Reads the whole file into memory, then deserializes the list. A missing or unreadable file
	 * gives null, which getLBSAddrs takes as a reason to resolve by DNS.
	 */
	private ArrayList<InetAddress> loadAddrs(String name) {
		try {
			FileInputStream ins = mContext.openFileInput(name);
			File file = new File(mContext.getFilesDir(), name);
			byte[] data = new byte[(int)file.length()];
			ins.read(data);
			ins.close();
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInputStream objIn = new ObjectInputStream(in);
			@SuppressWarnings("unchecked")
			ArrayList<InetAddress> list =
					(ArrayList<InetAddress>)objIn.readObject();
			objIn.close();
			in.close();
			VLDebug.logD("loadAddr success: " + name);
			return list;
		} catch (IOException e) {
			VLDebug.logD("loadAddrs not found when loading");
		} catch (ClassNotFoundException e) {
			VLDebug.logD("loadAddrs class error when loading");
		}
		return null;
	}

	/**
	 * A null or empty list deletes the file instead of writing it; false is returned only after an
	 * IOException.
	 */
	private boolean saveAddrs(String name, ArrayList<InetAddress> addrs) {
		boolean isSuccess = true;
		if (addrs == null || addrs.isEmpty()) {
			clearAddrs(name);
		} else {
			try {
				// Serializes into memory first, so the file is opened only once the bytes exist.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(addrs);
				byte[] data = out.toByteArray();
				objOut.close();
				out.close();
				FileOutputStream outs = mContext.openFileOutput(name,
						Context.MODE_PRIVATE);
				outs.write(data);
				outs.close();
				VLDebug.logD("saveAddrs success: " + name + ", count=" +
						addrs.size());
			} catch (IOException e) {
				VLDebug.logD("saveAddrs not found when saving");
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	/**
	 * Deleting a file that does not exist just returns false, so callers can clear
	 * unconditionally.
	 */
	private void clearAddrs(String name) {
		File f = new File(mContext.getFilesDir(), name);
		f.delete();
		VLDebug.logD("clearAddrs: " + name);
	}

	/**
	 * The lists from the hosts are independent, and each one is handled by its own call to
	 * onGetSuccess, so a single attempt may open links to addresses from every host.
	 */
	private void getLBSAddrs(final int seq, final GetLbsAddrsListener l) {
		new Thread() {
			public void run() {
				VLDebug.logD("start getLBSAddrs: seq=" + seq);
				ArrayList<InetAddress> addrs = loadAddrs(LBS_NAME);
				if (addrs == null) {
					InetAddress[] lbsAddrs = null;
					try {
						VLDebug.logD("start resolve:" + LBS_ADDR);
						lbsAddrs = InetAddress.getAllByName(LBS_ADDR);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (lbsAddrs != null) {
						addrs = new ArrayList<InetAddress>();
						// Keeps at most the first three resolved addresses; for example, five DNS
						// results leave three in the list and the cache.
						for (int i=0; i<lbsAddrs.length && i<3; ++i) {
							addrs.add(lbsAddrs[i]);
						}
						if (!addrs.isEmpty()) {
							saveAddrs(LBS_NAME, addrs);
						}
					}
				}
				if (addrs == null || addrs.isEmpty()) {
					VLDebug.logD("getLBSAddrs failed: seq=" + seq);
					// Posting moves the callback to mCallHandler's thread, so the seq check and
					// the link opening do not run on this worker thread.
					mCallHandler.post(new Runnable() {
						@Override
						public void run() {
							l.onGetFailed(seq);
						}
					});
				} else {
					VLDebug.logD("getLBSAddrs success: seq=" + seq);
					final ArrayList<InetAddress> theAddrs = addrs;
					mCallHandler.post(new Runnable() {
						@Override
						public void run() {
							l.onGetSuccess(seq, theAddrs);
						}
					});
				}
			}
		}.start();

		// WT ips
		new Thread() {
			public void run() {
				VLDebug.logD("start getLBSAddrs WT: seq=" + seq);
				ArrayList<InetAddress> addrs = loadAddrs(WT_LBS_NAME);
				if (addrs == null) {
					InetAddress[] lbsAddrs = null;
					try {
						VLDebug.logD("start resolve:" + WT_LBS_ADDR);
						lbsAddrs = InetAddress.getAllByName(WT_LBS_ADDR);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (lbsAddrs != null) {
						addrs = new ArrayList<InetAddress>();
						for (int i=0; i<lbsAddrs.length && i<3; ++i) {
							addrs.add(lbsAddrs[i]);
						}
						if (!addrs.isEmpty()) {
							saveAddrs(WT_LBS_NAME, addrs);
						}
					}
				}
				if (addrs == null || addrs.isEmpty()) {
					VLDebug.logD("getLBSAddrs WT failed: seq=" + seq);
					mCallHandler.post(new Runnable() {
						@Override
						public void run() {
							l.onGetFailed(seq);
						}
					});
				} else {
					VLDebug.logD("getLBSAddrs WT success: seq=" + seq);
					final ArrayList<InetAddress> theAddrs = addrs;
					mCallHandler.post(new Runnable() {
						@Override
						public void run() {
							l.onGetSuccess(seq, theAddrs);
						}
					});
				}
			}
		}.start();

		// HK
		if (!TextUtils.isEmpty(HK_LBS_ADDR)) {
			new Thread() {
				public void run() {
					VLDebug.logD("start getLBSAddrs HK: seq=" + seq);
					ArrayList<InetAddress> addrs = loadAddrs(HK_LBS_NAME);
					if (addrs == null) {
						InetAddress[] lbsAddrs = null;
						try {
							VLDebug.logD("start resolve:" + HK_LBS_ADDR);
							lbsAddrs = InetAddress.getAllByName(HK_LBS_ADDR);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (lbsAddrs != null) {
							addrs = new ArrayList<InetAddress>();
							for (int i=0; i<lbsAddrs.length && i<3; ++i) {
								addrs.add(lbsAddrs[i]);
							}
							if (!addrs.isEmpty()) {
								saveAddrs(HK_LBS_NAME, addrs);
							}
						}
					}
					if (addrs == null || addrs.isEmpty()) {
						VLDebug.logD("getLBSAddrs HK failed: seq=" + seq);
						mCallHandler.post(new Runnable() {
							@Override
							public void run() {
								l.onGetFailed(seq);
							}
						});
					} else {
						VLDebug.logD("getLBSAddrs HK success: seq=" + seq);
						final ArrayList<InetAddress> theAddrs = addrs;
						mCallHandler.post(new Runnable() {
							@Override
							public void run() {
								l.onGetSuccess(seq, theAddrs);
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Moves the chosen addresses out of the given list, so the input shrinks. Five addresses with
	 * count 3 give three distinct random picks and leave two. Three addresses with count 3 return
	 * all three and empty the input. A null or empty list, or a count of 0 or less, returns an
	 * empty list, never null.
	 */
	private ArrayList<InetAddress> getRandomAddress(
			ArrayList<InetAddress> addrs, int count) {
		ArrayList<InetAddress> retAddrs = new ArrayList<InetAddress>();
		if (addrs == null || addrs.isEmpty() || count <= 0) {
		} else if (addrs.size() <= count) {
			retAddrs.addAll(addrs);
			addrs.clear();
		} else {
			Random random = new Random(System.currentTimeMillis());
			for (int i=0; i<count; ++i) {
				InetAddress addr = addrs.remove(random.nextInt(addrs.size()));
				retAddrs.add(addr);
			}
		}
		return retAddrs;
	}

	/**
	 * Returns false only for a null or empty list; the caller then counts that as one failure
	 * toward DNS_FAIL_THRES.
	 */
	private boolean doConnect(ArrayList<InetAddress> addrs) {
		int count = 0;
		if (addrs != null) {
			for (InetAddress addr : addrs) {
				LbsLink link = new LbsLink(this);
				link.openLink(addr, PORTS);
				synchronized (mConnectingLinks) {
					mConnectingLinks.add(link);
					++count;
				}
			}
		}
		VLDebug.logD("doConnect, count=" + count);
		return count > 0;
	}

	/**
	 * Always cancels the pending timeout. On failure, the deleted caches force fresh DNS lookups
	 * next time instead of reusing addresses that did not work.
	 */
	private void reportConnectResult(boolean isSuccess) {
		mIsConnecting = false;
		mCallHandler.removeCallbacks(mTimeoutTask);
		if (isSuccess) {
			mConnectListener.onLbsLinkConnect(true);
		} else {
			clearAddrs(LBS_NAME);
			clearAddrs(WT_LBS_NAME);
			clearAddrs(HK_LBS_NAME);
			mConnectListener.onLbsLinkConnect(false);
		}
	}

	/**
	 * The timeout is scheduled after the lookup threads start. If it fires before any callback,
	 * the attempt fails even though lookups may still post results later.
	 */
	private void compareSpeed() {
		++mCompareSeq;
		VLDebug.logD("compareSpeed mCompareSeq=" + mCompareSeq);
		mCallHandler = new Handler();
		// 获取列表
		getLBSAddrs(mCompareSeq, new GetLbsAddrsListener() {
			// Lives in this listener instance, so each attempt counts its own failed lookups and
			// empty connects.
			private int mFailCount;

			private void checkFailed() {
				++mFailCount;
				if (mFailCount >= DNS_FAIL_THRES) {
					reportConnectResult(false);
				}
			}

			@Override
			public void onGetSuccess(int seq, ArrayList<InetAddress> addrs) {
				if (seq != mCompareSeq) {
					// Ignore since it's an old info
				} else {
					synchronized (mSelectedLinkSync) {
						if (mSelectedLink != null) {
							// A list that arrives after another list's link already connected
							// opens no further links.
							return; // Already connected
						}
					}
					if (addrs != null && addrs.size() > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append("onGetSuccess:");
						for (int i=0; i<addrs.size(); ++i) {
							sb.append(" (" + addrs.get(i) + ") ");
						}
						VLDebug.logD(sb.toString());
					}
					ArrayList<InetAddress> connectAddrs =
							getRandomAddress(addrs, LBS_CONN_MAX_LIMIT);
					if (connectAddrs != null && connectAddrs.size() > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append("getRandomAddress:");
						for (int i=0; i<connectAddrs.size(); ++i) {
							sb.append(" (" + connectAddrs.get(i) + ") ");
						}
						VLDebug.logD(sb.toString());
					}
					if (!doConnect(connectAddrs)) {
						checkFailed();
					}
				}
			}

			@Override
			public void onGetFailed(int seq) {
				if (seq != mCompareSeq) {
					// Ignore since it's an old info
				} else {
					checkFailed();
				}
			}
		});
		// Allows two TCP connect timeouts plus one read timeout for the whole attempt.
		mCallHandler.postDelayed(mTimeoutTask,
				2 * YYTimeouts.TCP_CONN_TIMEOUT + YYTimeouts.IP_READ_TIMEOUT);
	}

	/**
	 * The first connected link wins and becomes the URI data source; later winners are closed.
	 * Every connected link leaves the pending list, but success is reported only for the winner.
	 */
	public void onConnected(LbsLink pLink) {
		if (pLink != null) {
			synchronized (mSelectedLinkSync) {
				if (mSelectedLink == null) {
					VLDebug.logV("onConnected:" + pLink);
					mSelectedLink = pLink;
					mSelectedLink.setUriDataHandler(this);
				} else {
					VLDebug.logV("ignore:" + pLink);
					pLink.closeLink();
				}
			}
			synchronized (mConnectingLinks) {
				mConnectingLinks.remove(pLink);
			}
			if (mSelectedLink == pLink) {
				reportConnectResult(true);
			}
		}
	}

	/**
	 * Failure is reported only when this link was the selected one or still pending, no pending
	 * links remain and none is selected. For example, with three links, two errors followed by one
	 * connect give success. Three errors give failure on the third.
	 */
	public void onError(LbsLink pLink) {
		if (pLink != null) {
			// A link that clearLinks already dropped is not of the current batch.
			boolean inBatch;
			synchronized (mSelectedLinkSync) {
				inBatch = mSelectedLink == pLink;
				if (inBatch) {
					mSelectedLink = null;
				}
			}
			pLink.closeLink();
			synchronized (mConnectingLinks) {
				inBatch |= mConnectingLinks.remove(pLink);
			}
			VLDebug.logV("onError:" + pLink);
			// if no other in connecting, all links of the batch failed
			if (inBatch && mConnectingLinks.isEmpty() &&
				!isConnected()) {
				VLDebug.logD("mConnectingLinks empty");
				reportConnectResult(false);
			}
		}
	}

	/**
	 * With a link already chosen, this reports success at once and starts nothing. It must be
	 * called on a Looper thread because compareSpeed creates mCallHandler there.
	 */
	public void selectFastestLink() {
		synchronized (mSelectedLinkSync) {
			if (mSelectedLink != null) {
				mConnectListener.onLbsLinkConnect(true);
				return;
			}
		}
		mIsConnecting = true;
		clearLinks();
		compareSpeed();
	}

	public boolean isConnecting() {
		return mIsConnecting;
	}

	// Implements DataSource
	@Override
	public boolean isConnected() {
		synchronized (mSelectedLinkSync) {
			return mSelectedLink == null ? false : true;
		}
	}

	@Override
	public boolean send(ByteBuffer data) {
		boolean isSuccess = false;
		synchronized (mSelectedLinkSync) {
			if (mSelectedLink == null) {
				VLDebug.logE("send but no link");
			} else {
				isSuccess = mSelectedLink.sendData(data);
			}
		}
		return isSuccess;
	}

    @Override
    public boolean ensureSend(ByteBuffer bb, int resUri) {
        mEnsureSender.send(bb, resUri);
        return true;
    }

    @Override
	public void regUriHandler(int pUri, UriDataHandler pHandler) {
		ArrayList<UriDataHandler> handlerList = mHandlers.get(pUri);
		if (handlerList == null) {
			handlerList = new ArrayList<UriDataHandler>();
			mHandlers.put(pUri, handlerList);
		}
		if (!handlerList.contains(pHandler)) {
			handlerList.add(pHandler);
		}
	}

	@Override
	public void unregUriHandler(int pUri, UriDataHandler pHandler) {
		ArrayList<UriDataHandler> handlerList = mHandlers.get(pUri);
		if (handlerList != null && handlerList.contains(pHandler)) {
			handlerList.remove(pHandler);
		}
	}

	@Override
	public void regWrapUriHandler(int pUri, WrapUriDataHandler pHandler) {
		// Wrapped handlers are not supported here, and calling either registration method throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregWrapUriHandler(int pUri, WrapUriDataHandler pHandler) {
		throw new UnsupportedOperationException();
	}

	// Implements UriDataHandler
	@Override
	public void onData(int pUri, ByteBuffer pData, boolean pHasSeq) {
        // Every incoming URI goes to EnsureSender before dispatch, even when no handler is
        // registered for it.
        mEnsureSender.onRes(pUri);
		ArrayList<UriDataHandler> handlerList = mHandlers.get(pUri);
		if (handlerList != null) {
			// Iterating over a copy lets handlers unregister during dispatch. The contains check
			// skips any handler removed by an earlier one in the same round.
			ArrayList<UriDataHandler> hl = new ArrayList<UriDataHandler>();
			hl.addAll(handlerList);
			for (UriDataHandler h : hl) {
				if (handlerList.contains(h)) {
					((Buffer) pData).rewind();
					h.onData(pUri, pData, pHasSeq);
				}
			}
		} else {
			VLDebug.logE("no handler for uri:" + pUri);
		}
	}
}
