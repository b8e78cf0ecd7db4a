/*
 * Holds a list of posts and derives two views of them: grid rows of up to three photos, and
 * parallel lists of photo md5s and per-photo post details for a gallery. setPosts, addPosts and
 * removePost change mPosts, rebuild both views and schedule a listener callback through
 * VLTaskScheduler. Each notify method returns early when no listener is registered, so the derived
 * lists are rebuilt only while someone listens.
 */
package com.yy.yyalbum.uinfo;

import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.galary.PhotoGalaryExtraData;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.photolist.DefPhotoItem;
import com.yy.yyalbum.photolist.PhotoDataWrap;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//post适配器的数据源
public class PostDS implements BatchPhotoMd5sProvider {
	public static final int PAGE_SIZE = 20;

	/**
	 * As a HashSet, adding the same listener twice registers it once, and callbacks run in the
	 * set's unspecified iteration order.
	 */
	private Set<OnPostsChangeListener> mListeners = new HashSet<OnPostsChangeListener>();

	private List<PPostInfo> mPosts;
	/**
	 * Rebuilt from scratch by buildGridItems; both that method and gridItems lock on this list
	 * while touching it.
	 */
	private List<PhotoDataWrap> mGridItems;

	/**
	 * Index-aligned with mMd5s: entry i of each belongs to the same photo, because
	 * buildPhotoGalaryExtraDatas fills both in one loop.
	 */
	private ArrayList<PhotoGalaryExtraData> mPhotoGalaryExtraDatas; // post内部查看图片需要
	private ArrayList<String> mMd5s; // post内部查看图片需要

	public PostDS() {
		mPosts = new ArrayList<PPostInfo>();
		mGridItems = new ArrayList<PhotoDataWrap>();
		mPhotoGalaryExtraDatas = new ArrayList<PhotoGalaryExtraData>();
		mMd5s = new ArrayList<String>();
	}

	public void addListener(OnPostsChangeListener l) {
		mListeners.add(l);
	}

	public void removeListener(OnPostsChangeListener l) {
		mListeners.remove(l);
	}

	public void notifyChange() {
		if (mListeners.isEmpty()) {
			return;
		}
		// Both rebuilds run on the calling thread before the callbacks are scheduled, so listeners
		// read lists that already match mPosts.
		buildGridItems();
		buildPhotoGalaryExtraDatas();
		VLTaskScheduler.instance.schedule(0, 0,
				new VLBlock() {

					@Override
					protected void process(boolean canceled) {
						for (OnPostsChangeListener l : mListeners) {
							l.onPostsChange(PostDS.this);
						}
					}

				});
	}

	public void notifyAdd(final List<PPostInfo> posts) {
		if (mListeners.isEmpty()) {
			return;
		}
		buildGridItems();
		buildPhotoGalaryExtraDatas();
		VLTaskScheduler.instance.schedule(0, 0,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						for (OnPostsChangeListener l : mListeners) {
							l.onPostsAdd(PostDS.this, posts);
						}
					}
				});
	}

	public void notifyDel(final int position) {
		if (mListeners.isEmpty()) {
			return;
		}
		buildGridItems();
		buildPhotoGalaryExtraDatas();
		VLTaskScheduler.instance.schedule(0, 0,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						for (OnPostsChangeListener l : mListeners) {
							// Listeners receive the removed post's index in mPosts, not a grid row
							// index.
							l.onPostsDel(PostDS.this, position);
						}
					}
				});
	}

	public void setPosts(List<PPostInfo> posts) {
		// Keeps the caller's list object, so later addPosts and removePost modify that same list.
		mPosts = posts;
		notifyChange();
	}

	public void addPosts(List<PPostInfo> posts) {
		mPosts.addAll(posts);
		notifyAdd(posts);
	}

	public void removePost(int position) {
		// remove(int) treats position as an index; an out-of-range index throws before any rebuild
		// or listener call.
		mPosts.remove(position);
		notifyDel(position);
	}

	// 获得所有行数据
	public void gridItems(List<PhotoDataWrap> ret) {
		synchronized (mGridItems) {
			// Copies under the lock, so the caller gets the rows as they were at that moment.
			ret.addAll(mGridItems);
		}
	}
	
	/**
	 * Flattens all posts' photos in order, then cuts them into rows of three. For example, 7
	 * photos give rows of 3, 3 and 1, and no photos give no rows. Rows ignore post boundaries, so
	 * one row can hold photos from two posts.
	 */
	public void buildGridItems() {
		synchronized (mGridItems) {
			mGridItems.clear();
		}
		ArrayList<String> md5s = new ArrayList<String>();
		for (PPostInfo post : mPosts) {
			md5s.addAll(post.f4photos);
		}
		int offset = 0;
		while (offset < md5s.size()) {
			PhotoDataWrap rowW = new PhotoDataWrap();
			synchronized (mGridItems) {
				mGridItems.add(rowW);
			}
			rowW.type = PhotoDataWrap.TYPE_ROW;
			ArrayList<PhotoItem> rowList = new ArrayList<PhotoItem>();
			if (md5s.size() - offset >= 3) {
				// 整行
				for (int i = offset; i < offset + 3; i++) {
					rowList.add(getDefPhotoItem(md5s.get(i)));
				}
				rowW.data = rowList;
				offset += 3;
			} else {
				for (int i = offset; i < md5s.size(); i++) {
					rowList.add(getDefPhotoItem(md5s.get(i)));
				}
				rowW.data = rowList;
				offset = md5s.size();
			}
		}
	}
	private DefPhotoItem getDefPhotoItem(String md5) {
		// Items are for display only: long-click selection is off and images use the square
		// category.
		DefPhotoItem item = new DefPhotoItem(null);
		item.setLongClickSelEnabled(false);
		item.setPhoto(md5);
		item.setImageCat(ImageCat.SQUARE);
		return item;
	}
	
	/**
	 * 返回所有的post
	 */
	public List<PPostInfo> posts() {
		return mPosts;
	}

	/**
	 * 返回所有的photos
	 */
	public void getAllPhotoInfos(List<String> md5s, List<Integer> rotates) {
		// Every rotation is reported as 0, one per md5, so both lists grow by the same count.
		for (PPostInfo post : mPosts) {
			md5s.addAll(post.f4photos);
			for (int i = 0; i < post.f4photos.size(); i++) {
				rotates.add(0);
			}

		}
	}

	/**
	 * 为显示照片装在数据(post内)
	 */
	public void buildPhotoGalaryExtraDatas() {
		mMd5s.clear();
		mPhotoGalaryExtraDatas.clear();
		for (PPostInfo ppost : mPosts) {
			// Each photo gets its post's id, owner uid, like state, counts and description, so a
			// post with three photos adds three equal entries.
			PostInfo p = ppost.toPostInfo();

			for (String md5 : p.photos) {
				mMd5s.add(md5);
				PhotoGalaryExtraData photoGalaryExtraData = new PhotoGalaryExtraData(
						p.postId, p.owner.uid, p.isLiked, p.likeCount,
						p.commentCount, p.description);
				mPhotoGalaryExtraDatas.add(photoGalaryExtraData);

			}
		}
	}

	public ArrayList<PhotoGalaryExtraData> getPhotoGalaryExtraDatas() {
		return mPhotoGalaryExtraDatas;
	}

	@Override
	public ArrayList<String> getBatchPhotoMd5s() {
		return mMd5s;
	}
	
	public interface OnPostsChangeListener {
		void onPostsChange(PostDS postsDS);

		void onPostsAdd(PostDS postsDS, List<PPostInfo> posts);

		void onPostsDel(PostDS postsDS, int position);
	}
}
