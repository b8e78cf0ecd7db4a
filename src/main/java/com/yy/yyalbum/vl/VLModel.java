package com.yy.yyalbum.vl;

/**
 * Base of the app's models. VLModelManager creates one of each registered class and calls
 * onCreate on all of them, then onAfterCreate on all of them.
 */
public class VLModel implements VLMessageManager.VLMessageHandler {

	protected void onCreate() {
	}

	protected void onAfterCreate() {
	}

	public <T> T getModel(Class<T> modelClass) {
		return VLApplication.instance().getModel(modelClass);
	}

	protected void registerMessageIds(int... msgIds) {
		// Registers this model itself as the handler; onMessage then receives each listed id.
		VLApplication.instance().getMessageManager().registerMessageHandler(this, msgIds);
	}

	/**
	 * Ignores every message unless a model overrides it.
	 */
	@Override
	public void onMessage(int msgId, Object msgParam) {
	}

	protected void broadcastMessage(int msgId, Object msgParam, VLResHandler resHandler) {
		VLApplication.instance().getMessageManager().broadcastMessage(msgId, msgParam, resHandler);
	}
}
