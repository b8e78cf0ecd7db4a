/*
 * Base model adding an app() accessor that casts the shared application instance.
 */
package com.yy.yyalbum;

import com.yy.yyalbum.vl.VLModel;

public class YYAlbumBaseModel extends VLModel {
    public YYAlbumApplication app() {
        return (YYAlbumApplication)YYAlbumApplication.instance();
    }
}
