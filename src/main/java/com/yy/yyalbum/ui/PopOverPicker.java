/*
 * A fading panel where the user either types a new name and adds it, or picks an existing entry
 * from a list. The choice goes to OnResultListener, and then the picker hides itself. mIsShow
 * holds the intended state: show and hide set it at once, before the fade runs, and both click
 * handlers ignore input while it is false, so taps during a fade-out are dropped. Entries come
 * from setItems, which hands the list to the inner adapter; item clicks read that same list back
 * by position.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.yyalbum.R;

import java.util.List;

/**
 * 悬浮选择器
 */
public class PopOverPicker extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Starts from the initial visibility in init, then show and hide flip it right away rather
     * than when the animation ends.
     */
    boolean mIsShow;
    EditText mNameEdit;
    ListView mList;
    PopOverListAdapter mAdapter;
    OnResultListener mOnResultListener;

    public PopOverPicker(Context context) {
        super(context);
        init(context);
    }

    public PopOverPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public PopOverPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflated with this as root, so the layout's views become children of this picker and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.layout_popover_picker, this);
        findViewById(R.id.popover_name_add).setOnClickListener(this);
        mNameEdit = (EditText) findViewById(R.id.popover_name_edt);
        mList = (ListView) findViewById(R.id.popover_name_list);
        mAdapter = new PopOverListAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mIsShow = this.getVisibility() == View.VISIBLE;
    }

    public void show() {
        mIsShow = true;
        setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200);
        this.startAnimation(anim);
    }

    public void hide() {
        // Cleared before the fade starts, so clicks that arrive during the 200 ms fade-out are
        // ignored by onClick and onItemClick.
        mIsShow = false;
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // GONE is set only after the fade ends; setting it earlier would stop the view
                // from drawing, and the fade would never be seen.
                setVisibility(View.GONE);
            }
        });
        this.startAnimation(anim);
    }

    public boolean isActive() {
        return mIsShow;
    }

    public String getName() {
        return mNameEdit.getText().toString();
    }

    @Override
    public void onClick(View v) {
        if (!mIsShow) {
            return;
        }
        if (v.getId() == R.id.popover_name_add) {
            String name = mNameEdit.getText().toString();
            // TextUtils.isEmpty is true only for null or zero length, so a name made only of
            // spaces passes. An empty name shows a hint toast and keeps the picker open.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getContext(), R.string.input_name_hint, Toast.LENGTH_SHORT).show();
            } else {
                if (mOnResultListener != null) {
                    mOnResultListener.onNewItem(name);
                }
                // Hides after an accepted name even when no listener is registered.
                hide();
            }
        }
    }

    /**
     * One list entry: name is the row label, and obj is a payload passed back unchanged through
     * onItemSelected.
     */
    static public class Item {
        public String name;
        public Object obj;
    }
    
    class PopOverListAdapter extends BaseAdapter {
        List<Item> mData;

        /**
         * Keeps the caller's list reference, so later edits to that list appear after another
         * notifyDataSetChanged.
         */
        public void setData(List<Item> data) {
            mData = data;
            notifyDataSetChanged();
        }
        
        public List<Item> getData() {
            return mData;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list shows no rows until setItems is called.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int pos) {
            return mData == null ? null : mData.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int postition, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            // New rows are inflated and tagged with a holder once; recycled rows reuse the holder
            // from their tag instead of calling findViewById again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_popover_list_item, null);
                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.popover_list_item_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mName.setText(mData.get(postition).name);
            return convertView;
        }

        class ViewHolder {
            TextView mName;
        }
    }

    /**
     * Two outcomes: onNewItem receives the typed text from the add button, and onItemSelected
     * receives the tapped position and its item.
     */
    public interface OnResultListener {
        void onNewItem(String name);
        void onItemSelected(int position, Item item);
    }

    public void setOnResultListener(OnResultListener listener) {
        mOnResultListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adptView, View view, int pos, long id) {
        if (!mIsShow) {
            return;
        }
        if (mOnResultListener != null) {
            // The ListView position indexes the adapter's list directly, because each row is built
            // from the item at the same index.
            mOnResultListener.onItemSelected(pos, mAdapter.getData().get(pos));
        }
        hide();
    }

    public void setItems(List<Item> items) {
        mAdapter.setData(items);
    }
}
