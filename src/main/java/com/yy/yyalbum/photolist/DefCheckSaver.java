/*
 * Keeps checked photo ids in a HashMap from section id to a list, skipping duplicate ids on add
 * and dropping a section's entry once its last id is removed. Queries read that map;
 * getCheckPhotoIds and getCheckPhotoIdsBySec return fresh lists, while getCheckSecPhotoIds hands
 * out the map itself.
 */
package com.yy.yyalbum.photolist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefCheckSaver implements CheckSaver {
    
    /**
     * Each list holds distinct ids in insertion order; an entry can be empty only if the list form
     * of add was called with an empty list.
     */
    private HashMap<Long, List<String>> mCheckSecPhotoIds = new HashMap<Long, List<String>>();

    @Override
    public void add(long secId, String photoId) {
        List<String> l = mCheckSecPhotoIds.get(secId);
        
        if(l == null) {
            l = new ArrayList<String>();
            mCheckSecPhotoIds.put(secId, l);
        }
        
        // contains is a linear scan, so it keeps each id at most once at a cost that grows with
        // the section's size.
        if(!l.contains(photoId)) {
            l.add(photoId);
        }
    }

    @Override
    public void add(long secId, List<String> photoIds) {
        List<String> l = mCheckSecPhotoIds.get(secId);
        
        if(l == null) {
            l = new ArrayList<String>();
            mCheckSecPhotoIds.put(secId, l);
        }
        
        // Each id is tested against the list as it grows, so duplicates inside photoIds are added
        // once; for example [a, a, b] into an empty section yields [a, b].
        for(String photoId : photoIds) {
            if(!l.contains(photoId)) {
                l.add(photoId);
            }
        }
    }
    
    @Override
    public void remove(long secId, String photoId) {
        List<String> l = mCheckSecPhotoIds.get(secId);
        
        if(l != null) {
            // Removes the single matching id; an id that is not there changes nothing.
            l.remove(photoId);
            
            // Dropping empty lists keeps anyCheck(0) and getCheckSecPhotoIds from reporting
            // sections with nothing checked.
            if(l.isEmpty()) {
                mCheckSecPhotoIds.remove(secId);
            }
        }
    }
    
    @Override
    public void remove(long secId) {
        mCheckSecPhotoIds.remove(secId);
    }
    
    @Override
    public void clear() {
        mCheckSecPhotoIds.clear();
    }
    
    @Override
    public boolean isCheck(long secId, String photoId) {
        List<String> l = mCheckSecPhotoIds.get(secId);
        
        return l == null ? false : l.contains(photoId);
    }
   
    
    @Override
    public int checkCount(long secId) {
        List<String> l = mCheckSecPhotoIds.get(secId);
        
        return l == null ? 0 : l.size();
    }
    
    @Override
    public boolean anyCheck(long secId) {
        // secId 0 asks whether any section has a check; any other id checks only that section,
        // where a missing or empty list counts as none.
        if (secId != 0)
            return mCheckSecPhotoIds.get(secId) != null && !mCheckSecPhotoIds.get(secId).isEmpty();
        else
            return !mCheckSecPhotoIds.isEmpty();
    }
    
    @Override
    public List<String> getCheckPhotoIds() {
        ArrayList<String> ret = new ArrayList<String>();
        // Sections come in HashMap iteration order, which is unspecified; within one section ids
        // keep insertion order.
        for(List<String> l : mCheckSecPhotoIds.values()) {
            ret.addAll(l);
        }
        
        return ret;
    }
    
    @Override
    public List<String> getCheckPhotoIdsBySec(long secId) {
        List<String> l = mCheckSecPhotoIds.get(secId);
        // A copy, so callers can change it without affecting the saver; an unknown section gives
        // an empty list, never null.
        List<String> ret = new ArrayList<String>();
        if(l != null) {
            ret.addAll(l);
        }
        return ret;
    }
    
    @Override
    public Map<Long, List<String>> getCheckSecPhotoIds() {
        // Returns the live map, so changes made through it change this saver's state directly.
        return mCheckSecPhotoIds;
    }
}
