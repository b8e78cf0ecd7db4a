/*
 * Loads the posts saved at the last refresh off the main thread and gives them to the adapter,
 * unless the adapter already holds server data. The TaskParam supplies the post type and whether a
 * server load will follow. Paging is advanced only when no server load is expected.
 */
package com.yy.yyalbum.square;

import android.content.Context;
import android.os.AsyncTask;

import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.vl.VLPaging;

import java.util.List;

public class LoadPostCacheTask extends AsyncTask<SquareBaseFragment.TaskParam, Integer, List<PostInfo>> {
    private Context mContext;
    private SquareAdapter mAdapter;
    private VLPaging mPaging;
    private boolean mNeedLoadingServer;

    public LoadPostCacheTask(Context context, SquareAdapter adapter, VLPaging paging) {
        mContext = context;
        mAdapter = adapter;
        mPaging = paging;
    }

    @Override
    protected List<PostInfo> doInBackground(SquareBaseFragment.TaskParam... params) {
        List<PostInfo> ret = null;
        int type = params[0].type;
        // Kept for onPostExecute, which runs on the main thread after this returns.
        mNeedLoadingServer = params[0].needLoadFromServer;
        try {
            ret = SquareUtils.getLastRefreshPosts(mContext, type);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onPostExecute(List<PostInfo> result) {
        // Once server data is shown the cached list is discarded so it cannot overwrite fresher
        // items.
        if (!mAdapter.isHasLoadedFromServer()) {
            mAdapter.setItems(result);
            // When a server load follows, paging is left for that load to update; a null result
            // also leaves paging unchanged though setItems still receives it.
            if (!mNeedLoadingServer && result != null) {
                mPaging.afterLoadingSuccess(result.size());
            }
        }
    }
}
