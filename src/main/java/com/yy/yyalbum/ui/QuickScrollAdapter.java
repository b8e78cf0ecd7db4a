package com.yy.yyalbum.ui;

/**
 * QuickScrollView数据源，适配器.
 */
public abstract class QuickScrollAdapter {
    /**
     * Only one QuickScrollView is observed; setting another replaces it.
     */
    QuickScrollView mDataObserver;
    
    /**
     * 获取数据条数
     * @return
     */
    public abstract int getEntryCount();
    
    /**
     * 获取每数据条对应列表的位置
     * @param entryIndex
     * @return
     */
    public abstract int getListPosition(int entryIndex);

    /**
     * 每数据条对应的显示字段
     * @param entryIndex
     * @return
     */
    public abstract String getLabel(int entryIndex);

    /**
     * 是否还有更多的数据需要加载
     * @return
     */
    public boolean hasMore() {
        return false;
    }
    
    /**
     * 获取显示每条数据条内容的宽度.
     * @param entryIndex
     * @return 显示字符串的宽度(像素对应的值)， -1表示不设置， 按照字符串的长度适应
     */
    public int getLabelWidth(int entryIndex) {
        // The default of -1 lets the label width fit the text length.
        return -1;
    }
    
    public void notifyDataSetChanged() {
        // Before a view is attached, the notification is simply dropped.
        if (mDataObserver != null) {
            mDataObserver.noitfyUpdated();
        }
    }
    
    void setDataObserver(QuickScrollView observer) {
        mDataObserver = observer;
    }
}
