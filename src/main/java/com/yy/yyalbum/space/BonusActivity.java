/*
 * Shows bonus messages one at a time from a queue, with the head of mMessages on screen. The
 * launching intent supplies the first message and onNewIntent appends later ones. A tap on the
 * view or the back key drops the head and fades in the next, and the activity finishes after the
 * last one is dismissed.
 */
package com.yy.yyalbum.space;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Bonus页面用来展示bonus的获得信息
 */
public class BonusActivity extends YYAlbumBaseActivity implements View.OnClickListener {
    public static final String KEY_BONUS_MESSAGE = "bonus_message";

    /**
     * Queue of pending messages whose first element is the one displayed; duplicates by
     * BonusMessage.equals are never added.
     */
    List<BonusMessage> mMessages = new ArrayList<BonusMessage>();
    TextView mTvDesc;
    TextView mTvNumber;
    TextView mTvUnit;
    View mMainView;

    @Override
    protected boolean needCheckLoginInfo() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainView=LayoutInflater.from(this).inflate(R.layout.layout_space_bonus, null);
        mMainView.setOnClickListener(this);
        setContentView(mMainView);
        mTvDesc = (TextView) findViewById(R.id.tv_description);
        mTvNumber = (TextView) findViewById(R.id.tv_number);
        mTvUnit = (TextView) findViewById(R.id.tv_unit);
        BonusMessage bm = (BonusMessage) getIntent().getParcelableExtra(KEY_BONUS_MESSAGE);
        addMessage(bm);
        // The list is empty before this, so addMessage always leaves one element and get(0) cannot
        // fail; a null extra is stored and updateMessage then shows nothing.
        updateMessage(mMessages.get(0));
    }

    private void updateMessage(BonusMessage bm) {
        if (bm != null) {
            mTvDesc.setText(bm.mDescrption);
            mTvNumber.setText(bm.mNumber);
            mTvUnit.setText(bm.mUnit);
        }
    }

    private void addMessage(BonusMessage bm) {
        // contains uses BonusMessage.equals, so a message with the same three texts as a queued
        // one is dropped.
        if (!mMessages.contains(bm)) {
            mMessages.add(bm);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        BonusMessage bm = (BonusMessage) intent.getParcelableExtra(KEY_BONUS_MESSAGE);
        // New messages wait at the tail and appear only after the ones before them are dismissed.
        addMessage(bm);
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        handleNextMessage();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen while more messages are queued.
        handleNextMessage();
    }

    private void handleNextMessage() {
        // With two queued messages the head is removed and the second shown; with one left the
        // queue is cleared and the activity finishes.
        if (mMessages.size() > 1) {
            mMessages.remove(0);
            updateMessage(mMessages.get(0));
            showAnimation(mMainView);
        } else {
            mMessages.clear();
            finish();
        }
    }

    private void showAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200L);
        view.startAnimation(anim);
    }
}
