/*
 * Contract for remembering checked photo ids grouped by a long section id: callers add and remove
 * ids, query one section or all of them, and read the whole grouping back.
 */
package com.yy.yyalbum.photolist;

import java.util.List;
import java.util.Map;

public interface CheckSaver {
    public void add(long secId, String photoId);
    public void add(long secId, List<String> photoId);
    public void remove(long secId, String photoId);
    public void remove(long secId);
    public void clear();
    public boolean isCheck(long secId, String photoId);
    public int checkCount(long secId);
    public boolean anyCheck(long secId);
    public List<String> getCheckPhotoIds();
    public List<String> getCheckPhotoIdsBySec(long secId);
    public Map<Long, List<String>> getCheckSecPhotoIds();
}
