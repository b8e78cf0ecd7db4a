/* Plain stand-in for the RenRen SDK: a photo upload request. */
package com.renn.rennsdk.param;

import com.renn.rennsdk.RennParam;

import java.io.File;

public class UploadPhotoParam extends RennParam {
    private File mFile;
    private String mDescription;

    public void setFile(File file) {
        mFile = file;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
