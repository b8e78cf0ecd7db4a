/*
 * One list row: a header when isSection is true, otherwise an item with its shown title and
 * payload data.
 */
package com.yy.yyalbum.login;

public class SimpleListData {
    public String title;
    public boolean isSection;
    public Object data;
    
    public SimpleListData(String title, boolean isSection, Object data) {
        this.title = title;
        this.isSection = isSection;
        this.data = data;
    }	    
}
