/*
 * Gallery controller variant that always shows the download button, even for photos already stored
 * locally, and switches off the per-page in-cloud check of that button.
 */
package com.yy.yyalbum.galary;

import android.content.Context;

public class PhotoGalaryCtrlCloud extends PhotoGalaryCtrlDownloadDeleteUpload
{
    public PhotoGalaryCtrlCloud(Context context)
    {
        super(context);
    }
    

    @Override
    protected boolean showDownloadBtn()
    {
        //云桌面比较特殊，即使图片在本地已经存在，只要是云桌面里的图片，就显示下载
        return true;
    }
    
    @Override
    protected boolean dynamicCheckDownloadBtn()
    {
        return false;
    }
    
    
    
}
