/*
 * Plain holder for a list of PhotoInfo with begin and end times and a total count.
 */
package com.yy.yyalbum.photo;

import java.util.List;

public class TimePhotoGroup {
    public long timeBegin;
    public long timeEnd;
    public int totalCount;
    public List<PhotoInfo> photos;
}
