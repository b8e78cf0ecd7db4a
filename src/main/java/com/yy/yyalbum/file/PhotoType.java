/*
 * Enumerates image formats with integer codes and converts both codes and MIME strings into them.
 * instance finds a code by scanning the constants, while mimeType2PhotoType compares a MIME string
 * case-insensitively against a fixed set and falls back to UNKNOWN.
 */
package com.yy.yyalbum.file;

public enum PhotoType
{
	
    /**
     * unknown type
     */
    UNKNOWN(-1),

    /**
     * JPEG with EXIF
     */
    JPEG_WITH_EXIF(0),

    /**
     * JPEG without EXIF
     */
    JPEG_WITHOUT_EXIF(1),

    /**
     * PNG
     */
    PNG(2),

    /**
     * GIF
     */
    GIF(3),

    /**
     * BMP PhotoType
     */
    BMP(4),

    /**
     * SWF PhotoType
     */
    SWF(5),

    /**
     * PSD
     */
    PSD(6),

    /**
     * TIFF
     */
    TIFF(7), ICO(8), WEBP(9);

    /*
     * length
     */
    private static int length;

    /*
     * type
     */
    private int mValue;

    static
    {
        // The static block runs after every constant is built, so values() is complete here, and
        // length caches the count that instance loops over.
        length = PhotoType.values().length;
    }

    /**
     * PhotoType
     * 
     * @param type
     */
    PhotoType(int type)
    {
        this.mValue = type;
    }

    /**
     * getType
     * 
     * @return int
     */
    public int getType()
    {
        return mValue;
    }

    /**
     * instance
     * 
     * @param type
     *            int type
     * @return PhotoType type
     */
    public static PhotoType instance(int type)
    {
        // The scan runs in declaration order, so instance(9) returns WEBP and instance(-1) returns
        // UNKNOWN.
        PhotoType[] types = PhotoType.values();
        for (int i = 0; i < length; ++i)
        {
            PhotoType tmp = types[i];
            if (tmp.getType() == type)
            {
                return tmp;
            }
        }
        // Codes outside -1..9 throw here, whereas mimeType2PhotoType maps unmatched input to
        // UNKNOWN.
        throw new IllegalArgumentException("invalid value : " + type);
    }

    /**
     * mimeType2PhotoType
     * 
     * @param mimeType
     * @return PhotoType matching the mime type, UNKNOWN if none
     */
    public static PhotoType mimeType2PhotoType(String mimeType)
    {
        if (null == mimeType)
        {
            return PhotoType.UNKNOWN;
        }

        // Both JPEG spellings map to JPEG_WITH_EXIF, so this method never returns
        // JPEG_WITHOUT_EXIF, since a MIME string says nothing about EXIF.
        if (mimeType.equalsIgnoreCase("image/jpeg")
                || mimeType.equalsIgnoreCase("image/jpg"))
        {
            return PhotoType.JPEG_WITH_EXIF;
        }

        if (mimeType.equalsIgnoreCase("image/png"))
        {
            return PhotoType.PNG;
        }

        if (mimeType.equalsIgnoreCase("image/gif"))
        {
            return PhotoType.GIF;
        }

        if (mimeType.equalsIgnoreCase("image/bmp"))
        {
            return PhotoType.BMP;
        }

        if (mimeType.equalsIgnoreCase("image/tiff"))
        {
            return PhotoType.TIFF;
        }

        if (mimeType.equalsIgnoreCase("image/x-icon"))
        {
            return PhotoType.ICO;
        }

        // SWF is matched by its Flash application type, the only string here outside image/.
        if (mimeType.equalsIgnoreCase("application/x-shockwave-flash"))
        {
            return PhotoType.SWF;
        }

        if (mimeType.equalsIgnoreCase("image/vnd.adobe.photoshop")
                || mimeType.equalsIgnoreCase("image/x-photoshop"))
        {
            return PhotoType.PSD;
        }

        if (mimeType.equalsIgnoreCase("image/webp"))
        {
            return PhotoType.WEBP;
        }

        // Any string that fails every check above ends here as UNKNOWN.
        return PhotoType.UNKNOWN;
    }
}
