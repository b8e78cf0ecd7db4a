/*
 * Wraps a photo section group behind an expand/collapse header. A leading TYPE_EXPAND item is
 * always listed, while the section loading and listing inherited from DefPhotoSecGroup run only
 * while mShowMore is true. setShowMore reports whether the flag changed, so a caller knows when a
 * reload or relist is needed.
 */
package com.yy.yyalbum.albumui;

import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.ExpandItem;
import com.yy.yyalbum.photolist.PhotoDataWrap;
import com.yy.yyalbum.photolist.PhotoListDS;

import java.util.List;

public abstract class MoreSecGroup extends DefPhotoSecGroup
{
    
    protected boolean mShowMore;
    protected String mExpandText;
    protected String mCollapseText;
    
    public MoreSecGroup( long minDate, PhotoListDS ds )
    {
        super( minDate, ds );
    }
    
    /**
     * Returns false when the flag already has this value and true after changing it; it does not
     * reload anything itself.
     */
    public boolean setShowMore( boolean showMore )
    {
        if ( mShowMore == showMore )
            return false;
        mShowMore = showMore;
        return true;
    }
    
    @Override
    public void reload( boolean onlyInfo )
    {
        if ( mShowMore )
            super.reload( onlyInfo );
    }
    
    @Override
    public void loadSecs()
    {
        if ( mShowMore )
            super.loadSecs();
    }
    
    @Override
    public void loadAllSecs()
    {
        if ( mShowMore )
            super.loadAllSecs();
    }
    
    /**
     * Returns the number of items appended: 1 for the header alone when collapsed, or 1 plus the
     * parent's count when expanded, e.g. 1 + 12 = 13.
     */
    @Override
    public int listItems( List< PhotoDataWrap > list,
            boolean isPhotoDSRequestInit )
    {
        PhotoDataWrap wrap = new PhotoDataWrap();
        list.add( wrap );
        // expand / collapse header item
        wrap.type = PhotoDataWrap.TYPE_EXPAND;
        wrap.data = new ExpandItem( mShowMore, mExpandText, mCollapseText );
        int count = 1;
        if ( mShowMore )
            count += super.listItems( list, isPhotoDSRequestInit );
        return count;
    }
}
