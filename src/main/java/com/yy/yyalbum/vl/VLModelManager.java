/*
 * Holds one VLModel per registered class, stored with addTail under the class's full name and
 * fetched back by class through an unchecked cast in getModel.
 */
package com.yy.yyalbum.vl;

import java.util.Iterator;

public class VLModelManager {

	private VLListMap<String, VLModel> mModels = new VLListMap<String, VLModel>();

	public void registerModel(Class<?> clazz) {
		String key = clazz.getName();
		VLModel vlm = (VLModel) VLUtils.classNew(key);
		VLDebug.Assert(null != vlm);
		mModels.addTail(key, vlm);
	}

	/**
	 * Two passes: every model gets onCreate before any gets onAfterCreate.
	 */
	public void createAndInitModels() {
		for (Iterator<VLModel> it = mModels.values(); it.hasNext();) {
			VLModel vlModel = it.next();
			vlModel.onCreate();
		}
		for (Iterator<VLModel> it = mModels.values(); it.hasNext();) {
			VLModel vlModel = it.next();
			vlModel.onAfterCreate();
		}
	}

	public <T> T getModel(Class<T> clazz) {
		String key = clazz.getName();
		VLModel vlModel = mModels.get(key);
		return (T) vlModel;
	}
}
