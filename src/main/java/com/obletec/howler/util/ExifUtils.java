package com.obletec.howler.util;

import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

public class ExifUtils {

    /**
     * Only these tags are carried over. Any other tag in the source is not copied.
     */
    private final static String tags[] = {ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_APERTURE, ExifInterface.TAG_ISO, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    /**
     * Copy the exif info from a source file to a target file, and you can specify Exif information by the customizeTags.
     *
     * @param srcFileName     the path of source file
     * @param descFileName    the path of target file
     * @param customizeTags e.g. {{ExifInterface#TAG_ORIENTATION, 1}}
     * @throws IOException
     */
    public static void copyExif(String srcFileName, String descFileName, Map<String, String> customizeTags) throws IOException {
        ExifInterface srcExifInterface = new ExifInterface(srcFileName);
        ExifInterface descExifInterface = new ExifInterface(descFileName);

        for (String tag : tags) {

            // A custom value wins even when the source lacks the tag. customizeTags must not be
            // null.
            if (customizeTags.containsKey(tag)) {
                descExifInterface.setAttribute(tag, customizeTags.get(tag));
            }

            else {
                String attribute = srcExifInterface.getAttribute(tag);

                // Absent or empty source values are skipped, so the target keeps whatever it
                // already had for that tag.
                if (!TextUtils.isEmpty(attribute)) {
                    descExifInterface.setAttribute(tag, attribute);
                }
            }
        }

        // Changes stay in memory until this call rewrites the target file's header.
        descExifInterface.saveAttributes();
    }
}
