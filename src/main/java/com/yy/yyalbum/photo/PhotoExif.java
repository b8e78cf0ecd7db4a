/*
 * Wraps image metadata read with the metadata-extractor library and exposes a few EXIF fields as
 * nullable values. decode reads the file once and keeps the result only if an EXIF IFD0 or SubIFD
 * directory is present; otherwise, or on any read exception, the metadata stays null. Every getter
 * checks that field first and returns null when the metadata, directory or tag is absent, so
 * callers must handle null for each value.
 */
package com.yy.yyalbum.photo;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.File;

public class PhotoExif
{
    /**
     * Set only by decode.
     */
    private Metadata mMetadata;
    
    /**
     * Never returns null itself; an unreadable file yields an object whose hasExif is false.
     */
    public static PhotoExif decode(String photoPath)
    {
        PhotoExif photoExif = new PhotoExif();
        try {
            File f = new File(photoPath);
            photoExif.mMetadata = ImageMetadataReader.readMetadata(f);
        }
        catch (Exception e) {
            photoExif.mMetadata = null;
        }  
        if (photoExif.mMetadata != null) {
            // A file that carries only GPS or other directories is treated as having no EXIF, so
            // getGeoLocation returns null for it too.
            if (!photoExif.mMetadata.containsDirectory(ExifSubIFDDirectory.class) &&
                !photoExif.mMetadata.containsDirectory(ExifIFD0Directory.class))
                photoExif.mMetadata = null;
        }
        return photoExif;
    }
    
    public boolean hasExif()
    {
        return (mMetadata != null);
    }
    
    /**
     * Returns the raw EXIF orientation tag value from IFD0, not a rotation in degrees. A tag that
     * cannot be read as an int gives null.
     */
    public Integer getOrientation()
    {
        Integer ret = null;
        if (mMetadata != null) {
            ExifIFD0Directory dir0 = mMetadata.getDirectory(ExifIFD0Directory.class);
            if (dir0 != null) {
                try {
                    if (dir0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                        ret = dir0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    }
                } catch(Exception e) {
                    ret = null;
                }
            }
        }
        return ret;
    }
    
    /**
     * Returns GPS latitude and longitude as the library's GeoLocation, or null when there is no
     * GpsDirectory.
     */
    public GeoLocation getGeoLocation()
    {
        GeoLocation ret = null;
        if (mMetadata != null) {
            GpsDirectory dir = mMetadata.getDirectory(GpsDirectory.class);
            if (dir != null)
                ret = dir.getGeoLocation();
        }
        return ret;
    }
    
    /**
     * Reads the EXIF image width tag from the SubIFD, not from IFD0 or the pixel data. A missing
     * or unreadable tag gives null.
     */
    public Integer getWidth()
    {
        Integer ret = null;
        if (mMetadata != null) {
            ExifSubIFDDirectory exifSubIfdDirectory = mMetadata.getDirectory(ExifSubIFDDirectory.class);
            if (exifSubIfdDirectory != null) {
                try {
                    if (exifSubIfdDirectory.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH))
                    {
                        ret = exifSubIfdDirectory.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);                    
                    }
                }
                catch (MetadataException e) {
                    ret = null;
                }
            }
        }
        return ret;
    }
    
    /**
     * Same as getWidth, using the SubIFD EXIF image height tag.
     */
    public Integer getHeight()
    {
        Integer ret = null;
        if (mMetadata != null) {
            ExifSubIFDDirectory exifSubIfdDirectory = mMetadata.getDirectory(ExifSubIFDDirectory.class);
            if (exifSubIfdDirectory != null) {
                try {
                    if (exifSubIfdDirectory.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT)) {
                        ret = exifSubIfdDirectory.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
                    }
                }
                catch (Exception e) {
                    ret = null;
                }  
            }
        }
        return ret;
    }
    
    /**
     * Camera make string from IFD0, as stored in the file.
     */
    public String getMake()
    {
        String ret = null;
        if (mMetadata != null) {
            ExifIFD0Directory dir0 = mMetadata.getDirectory(ExifIFD0Directory.class);
            if (dir0 != null)
                ret = dir0.getString(ExifIFD0Directory.TAG_MAKE);
        }
        return ret;
    }
    
    /**
     * Camera model string from IFD0, as stored in the file.
     */
    public String getModel()
    {
        String ret = null;
        if (mMetadata != null) {
            ExifIFD0Directory dir0 = mMetadata.getDirectory(ExifIFD0Directory.class);
            if (dir0 != null)
                ret = dir0.getString(ExifIFD0Directory.TAG_MODEL);
        }
        return ret;
    }
    
    /**
     * IFD0 DateTime tag, returned as the raw string without parsing.
     */
    public String getLastModifyTime()
    {
        String ret = null;
        if (mMetadata != null) {
            ExifIFD0Directory dir0 = mMetadata.getDirectory(ExifIFD0Directory.class);
            if (dir0 != null)
                ret = dir0.getString(ExifIFD0Directory.TAG_DATETIME);
        }
        return ret;
    }
    
    /**
     * SubIFD DateTimeOriginal tag as a raw string. Unlike getLastModifyTime, it comes from the
     * SubIFD.
     */
    public String getDateTimeOriginal()
    {
        String ret = null;
        if (mMetadata != null) {
            ExifSubIFDDirectory exifSubIfdDirectory = mMetadata.getDirectory(ExifSubIFDDirectory.class);
            if (exifSubIfdDirectory != null)
                ret = exifSubIfdDirectory.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
        }
        return ret;
    }
    
    /**
     * SubIFD DateTimeDigitized tag as a raw string; it is null when the tag or the directory is
     * missing.
     */
    public String getDateTimeDigitized()
    {
        String ret = null;
        if (mMetadata != null) {
            ExifSubIFDDirectory exifSubIfdDirectory = mMetadata.getDirectory(ExifSubIFDDirectory.class);
            if (exifSubIfdDirectory != null)
                ret = exifSubIfdDirectory.getString(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED);
        }
        return ret;
    }
}
