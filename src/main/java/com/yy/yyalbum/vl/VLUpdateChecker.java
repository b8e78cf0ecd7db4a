/*
 * Runs an app update check after a delay, asks the user about the result, downloads the package
 * and hands it to the system installer. start schedules a block whose body calls the subclass's
 * onUpdateCheck to fill a VLUpdateCheckRes. The handler then shows a no-update message, a
 * suggestion prompt throttled for 24 hours after a refusal, or a forced-update alert. Accepting
 * calls doUpdateDownload, which downloads the file with a progress dialog, checks its MD5 and
 * launches the install intent. mUpdateCheckRes is the shared state: non-null while a check, prompt
 * or download is in progress, and reset to null when it ends.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public abstract class VLUpdateChecker {
	/**
	 * Preferences file and key holding the time the user last declined a suggested update.
	 */
	private static final String PREF_NAME = "update";
	private static final String KEY_REFUSE_TS = "refuse_ts";
	
	public final static String YY_DIR = "/yyalbum";
	public final static String UPDATE_DIR = "/update";
	public final static String UPDATE_FILE = "yyalbum.apk";
	
	/**
	 * Result filled by the subclass in onUpdateCheck. mCheckRes must be 0 to 2, or the check is
	 * dropped. Null prompt labels fall back to built-in text. mHttpTaskId is non-zero only while a
	 * download task is running.
	 */
	public class VLUpdateCheckRes {
		public static final int UpdateNoNeed = 0;
		public static final int UpdateSugguest = 1;
		public static final int UpdateForced = 2;
		public int mCheckRes = UpdateNoNeed;
		public int mNewVersionCode = 0;
		public String mPromptTitle = null;
		public String mPromptMessageNoNeed = null;
		public String mPromptMessageSuggest = null;
		public String mPromptMessageForced = null;
		public String mPromptLabelUpdate = null;
		public String mPromptLabelIgnore = null;
		public String mPromptLabelBackgroundDownload = null;
		public String mPromptLabelCancelDownload = null;
		public String mDownloadUrl = null;
		public String mDownloadFilepath = null;
		public String mDownloadFileMd5 = null;
		private int mHttpTaskId = 0;
	};
	
	/**
	 * Handle of the scheduled check, kept so a later start can cancel it.
	 */
	private VLBlock mTimeoutBlock = null;
	private VLUpdateCheckRes mUpdateCheckRes = null;
	/**
	 * Returns 0 when no refusal was saved, so a first automatic suggestion always passes the
	 * 24-hour test.
	 */
	private long getLastRefuseTS() {
		SharedPreferences pref = VLApplication.instance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getLong(KEY_REFUSE_TS, 0);
	}
	private void saveRefuseTS() {
		SharedPreferences pref = VLApplication.instance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(KEY_REFUSE_TS, System.currentTimeMillis());
		editor.commit();
	}
	
	//! start check update. 
	public void start(final int delayInMs) {
		// Restarting cancels any pending block, so only one scheduled check exists at a time.
		if (null != mTimeoutBlock) {
			VLTaskScheduler.instance.cancel(mTimeoutBlock, true);
			mTimeoutBlock = null;
		}
		

		mTimeoutBlock = VLTaskScheduler.instance.schedule(delayInMs, 2, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				if (canceled) {
					return;
				}
				
				//! main thread, current activity.
				final VLActivity progressActivity = VLApplication.instance().getCurrentActivity();
				// With no current activity nothing happens, and the stored result stays as it was.
				if (null != progressActivity) {
					if (null != mUpdateCheckRes) {
						// A result that already has a download task reopens the download dialog. A
						// result still being checked or prompted is left alone, so a check cannot
						// start twice.
						if (mUpdateCheckRes.mHttpTaskId > 0) {
							//! downloading...
							doUpdateDownload();
						}
					} else {
						//! check update.
						final VLUpdateCheckRes checkRes = new VLUpdateCheckRes();
						mUpdateCheckRes = checkRes;
						// A delay of 0 is treated as a user-requested check. It shows a progress
						// dialog, shows the no-update message and skips the refusal throttle.
						final boolean manualFlag = (delayInMs == 0);
						if (manualFlag) {
							progressActivity.showProgressDialog(null, null, false);
						}
						
						onUpdateCheck(mUpdateCheckRes, new VLResHandler(2) {
							@Override
							protected void handler(boolean succeed) {
								if (manualFlag) {
									progressActivity.hideProgressDialog();
								}
								
								//! main thread, current activity.
								final VLActivity activity = VLApplication.instance().getCurrentActivity();
								// Failure, a missing activity or an out-of-range result clears the
								// state silently so the next start checks again.
								if (!succeed || null == activity 
										|| mUpdateCheckRes.mCheckRes < 0 
										|| mUpdateCheckRes.mCheckRes > VLUpdateCheckRes.UpdateForced) {
									mUpdateCheckRes = null;
									return;
								}
								
								//！ check updating...
								if (mUpdateCheckRes.mCheckRes == VLUpdateCheckRes.UpdateNoNeed) {
									if (manualFlag) {
										activity.showAlertDialog(mUpdateCheckRes.mPromptTitle, 
												Html.fromHtml(mUpdateCheckRes.mPromptMessageNoNeed), false, null);
									}
									mUpdateCheckRes = null;
									return;
								} else if (mUpdateCheckRes.mCheckRes == VLUpdateCheckRes.UpdateSugguest) {
									if (!manualFlag) {
										final long lastRefustTs = getLastRefuseTS();
										final long now = System.currentTimeMillis();
										// 1000*60*60*24 = 86,400,000 ms, one day. If the user
										// refused at time T, an automatic check at T+23h is
										// skipped and one at T+25h shows the prompt.
										if (now - lastRefustTs < 1000 * 60 * 60 * 24) {
											mUpdateCheckRes = null;
											return;
										}
									}
									
									final String labelUpdate = (null == mUpdateCheckRes.mPromptLabelUpdate ? 
											"立即升级" : mUpdateCheckRes.mPromptLabelUpdate);
									final String labelIgnore = (null == mUpdateCheckRes.mPromptLabelIgnore ?
											"以后再说 " : mUpdateCheckRes.mPromptLabelIgnore);
									
									activity.showOkCancelDialog(mUpdateCheckRes.mPromptTitle, 
											Html.fromHtml(mUpdateCheckRes.mPromptMessageSuggest), labelUpdate, 
											labelIgnore, false, new VLResHandler(2) {
										@Override
										protected void handler(boolean succeed) {
											// succeed is true for the update button. Any other
											// outcome records the refusal time and clears the
											// state.
											if (succeed) {
												//! start foreground download.
												doUpdateDownload();
											} else {
												//! refuse update, should save this request time.
												saveRefuseTS();
												mUpdateCheckRes = null;
											}
										}
									});
									return;
								} else if (mUpdateCheckRes.mCheckRes == VLUpdateCheckRes.UpdateForced) {
									// Forced mode starts the download whatever the dialog reports.
									activity.showAlertDialog(mUpdateCheckRes.mPromptTitle, 
											Html.fromHtml(mUpdateCheckRes.mPromptMessageForced), false, new VLResHandler(2) {
										@Override
										protected void handler(boolean succeed) {
											//! start foreground download.
											doUpdateDownload();
										}
									});
									return;
								}
							}
						});
						
							mTimeoutBlock = null;
						}
				}
			}
		});
	}
	
	/**
	 * Starts the download task only when none is running (task id 0), then always shows the
	 * download dialog, so a later scheduled start can reopen the dialog over an ongoing download.
	 */
	private void doUpdateDownload() {
		if (null == mUpdateCheckRes) {
			return;
		}
		
		//! main thread, current activity.
		final VLActivity activity = VLApplication.instance().getCurrentActivity();
		if (null == activity) {
			return;
		}
		
		if (mUpdateCheckRes.mHttpTaskId == 0) {
			final VLHttpClient httpClient = VLApplication.instance().getHttpClient();
			mUpdateCheckRes.mHttpTaskId = httpClient.httpFileDownloadTask(
					mUpdateCheckRes.mDownloadUrl, 
					mUpdateCheckRes.mDownloadFilepath, 
					32768, 
					new VLHttpClient.VLHttpFileDownloadListener() {
						@Override
						public void onResProgress(int currentLength, int contentLength) {
							// Progress text uses integer KB. For 512000 of 2048000 bytes it shows
							// "500k/2000k (25%)"; with unknown length only "500k".
							String desc = null;
							if (contentLength > 0) {
								desc = currentLength / 1024 + "k" + "/" + contentLength / 1024 + "k"
										+ " (" + currentLength * 100 / contentLength + "%" + ")";
							} else {
								desc = currentLength / 1024 + "k";
							}
							activity.updateProgressDialog(mUpdateCheckRes.mPromptTitle, desc);
						}			
					},
					new VLResHandler(0) {
						@Override
						protected void handler(boolean succeed) {
							activity.hideProgressDialog();
							if (!succeed) {
								// An error code of -1 produces no toast; other failures show the
								// error message.
								if (-1 != errorCode()) {
									activity.showToast("下载失败　：" + errorMsg());
								}
							} else if (!matchesMd5(mUpdateCheckRes.mDownloadFilepath, mUpdateCheckRes.mDownloadFileMd5)) {
								new File(mUpdateCheckRes.mDownloadFilepath).delete();
								activity.showToast("下载失败");
							} else {
								//！ start intent.
								Intent intent=new Intent();
								// The installer is opened with the file URI and the
								// package-archive MIME type.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(mUpdateCheckRes.mDownloadFilepath)), 
										"application/vnd.android.package-archive");
								activity.startActivityForResult(intent, 1);
								
								//! exit all activities when forced updating mode!							
								if (mUpdateCheckRes.mCheckRes == VLUpdateCheckRes.UpdateForced) {
									VLApplication.instance().finishAllActivies(null);
								}
							}
							
							// Cleared on every outcome, so the next start begins a fresh check.
							mUpdateCheckRes.mHttpTaskId = 0;
							mUpdateCheckRes = null;
						}
					});
		}
		
		//! for current activity.
		String bgLabel = null;
		String cancelLabel = null;
		// Forced updates leave both button labels null. Other modes use the result's labels or
		// default text.
		if (mUpdateCheckRes.mCheckRes != VLUpdateCheckRes.UpdateForced) {
			bgLabel = (null == mUpdateCheckRes.mPromptLabelBackgroundDownload ? 
					"后台下载" : mUpdateCheckRes.mPromptLabelBackgroundDownload);
			cancelLabel = (null == mUpdateCheckRes.mPromptLabelCancelDownload ?
					"取消" : mUpdateCheckRes.mPromptLabelCancelDownload);
		}
		
		activity.showOkCancelProgressDialog(mUpdateCheckRes.mPromptTitle, "开始下载..", bgLabel, cancelLabel, false, new VLResHandler() {
			@Override
			protected void handler(boolean succeed) {
				activity.hideProgressDialog();
				
				// Only a negative result with a running task cancels the download. A positive one
				// just hides the dialog and lets the download continue.
				if (!succeed && mUpdateCheckRes.mHttpTaskId > 0) {
					//! only cancel update if user cancelled.
					VLApplication.instance().getHttpClient().httpCancelTask(mUpdateCheckRes.mHttpTaskId, null);
				}
			}
		});
	}
	
	/**
	 * Hashes the file with MD5 as lowercase hex and compares it to the trimmed expected value,
	 * ignoring case. An empty expected value passes, and any exception, such as a missing file,
	 * fails.
	 */
	private static boolean matchesMd5(String filepath, String expectedMd5) {
		if (TextUtils.isEmpty(expectedMd5)) {
			return true;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(filepath);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff turns a byte into 0..255, so -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString().equalsIgnoreCase(expectedMd5.trim());
		} catch (Exception e) {
			return false;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	//! On update check, the handler should be triggered when http task is done or failed.
	protected abstract void onUpdateCheck(final VLUpdateCheckRes checkRes, final VLResHandler handler);
}
