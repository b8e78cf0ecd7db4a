/*
 * Lets the user pick a complaint reason from a list and submit it for a post. The owner uid, post
 * id and content arrive as a ComplaintTransferData intent extra. The list adapter reports the
 * chosen reason index through its callback, and the confirm button sends all four values to
 * GramModel.reportPost. The button is disabled while a request is in flight, and re-enabled on
 * success, on failure, or when a reason is picked.
 */
package com.yy.yyalbum.galary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.proto.PReportPostResp;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class PhotoGalaryComplaintActivity extends YYAlbumBaseActivity implements View.OnClickListener,PhotoGalaryComplaintAdapter.PhotoGalaryComplaintAdapterCallback
{
    /**
     * The intent extra key under which the launcher stores the ComplaintTransferData.
     */
    public static final String COMPLAINT_TRANSFERDATA_KEY = "COMPLAINT_TRANSFERDATA_KEY";
    
    private ComplaintTransferData mTransferData = null;
    private PhotoGalaryComplaintAdapter mAdapter;
    private DefaultRightTopBar mTopbar;
    private PhotoGalaryComplaintListView mListView;
    private Button mConfirmBtn;
    /**
     * Defaults to 0, so confirming without picking sends reason 0. It is cast to byte when sent,
     * which keeps only the low 8 bits (257 becomes 1).
     */
    private int mComplaintSelectIndex = 0;
    
    public static void startActivitiy(Context context, ComplaintTransferData transferData)
    {
        Intent intent = new Intent(context, PhotoGalaryComplaintActivity.class);
        intent.putExtra(COMPLAINT_TRANSFERDATA_KEY, transferData);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Without this extra, mTransferData stays null and the confirm button does nothing.
            mTransferData = extras.getParcelable(COMPLAINT_TRANSFERDATA_KEY);
        }
        setContentView(R.layout.activity_photogalarycomplaint);
        
        mTopbar = (DefaultRightTopBar)findViewById(R.id.complaint_topbar);
        mTopbar.setTitle(R.string.complaint_title);
        
        mListView = (PhotoGalaryComplaintListView)findViewById(R.id.complaintlistview);
        // The adapter is created and wired only if the layout contains the list view.
        if (mListView != null)
        {
            mAdapter = new PhotoGalaryComplaintAdapter();
            mAdapter.setAdapterCallback(this);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mAdapter);
        }
        
        mConfirmBtn = (Button)findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.confirm_btn:
                if (mTransferData != null)
                {
                    // Disabling the button before the request is sent blocks repeat submits while
                    // it is pending.
                    setComplaintBtnEnabled(false);
                    GramModel gramModel = getModel(GramModel.class);
                    gramModel.reportPost(mTransferData.getOwnerUid(),
                                         mTransferData.getPostId(),
                                         mTransferData.getContent(),
                                         (byte)mComplaintSelectIndex,
                                         new ResResultListener<PReportPostResp>()
                                         {
                                             @Override
                                             public void onOpSuccess(PReportPostResp res)
                                             {
                                                 PhotoGalaryComplaintActivity.this.showToast(R.string.complaint_committed_success);
                                                 PhotoGalaryComplaintActivity.this.setComplaintBtnEnabled(true);
                                             }
                                             @Override
                                             public void onOpFailed(int reqSeq, int reason)
                                             {
                                                 // Every failure shows the network message, whatever
                                                 // the reason code, and then lets the user retry.
                                                 PhotoGalaryComplaintActivity.this.showToast(R.string.network_not_available);
                                                 PhotoGalaryComplaintActivity.this.setComplaintBtnEnabled(true);
                                             }
                                         });
                }
                break;
                
            default:
                break;
        }
    }
    
    @Override
    public void onAdapterChangeComplaintIndex(int index)
    {
        mComplaintSelectIndex = index;
        // Picking a reason re-enables the button.
        setComplaintBtnEnabled(true);
    }
    
    private void setComplaintBtnEnabled(boolean enabled)
    {
        // setEnabled is called only when the state actually differs, and nothing happens if the
        // button is missing.
        if (mConfirmBtn != null && mConfirmBtn.isEnabled() != enabled)
        {
            mConfirmBtn.setEnabled(enabled);
        }
    }
}
