package za.co.lannelor.util;

import android.webkit.MimeTypeMap;

public class MimeTypeUtil {
    /**
     * Util function to determine mime type from file path. Falls back to a
     * built-in table (mostly fonts) when MimeTypeMap has no entry for the extension.
     *
     * @param filePath
     * @return MIME type associated with filePath
     */
    public static String getMimeTypeFromFilePath(final String filePath) {
        // Returns an empty string when there is no extension, which falls through to
        // application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
         if (mimeType == null) {
            // This table is consulted only when the platform map has no entry for the extension.
            switch(extension.toLowerCase()){
                case "js":
                    mimeType = "application/javascript";
                    break;
                case "svg":
                    mimeType = "image/svg+xml";
                    break;
                case "ttf":
                    mimeType = "application/x-font-ttf";
                    break;
                case "otf":
                    mimeType = "application/x-font-opentype";
                    break;
                case "woff":
                    mimeType = "application/font-woff";
                    break;
                case "woff2":
                    mimeType = "application/font-woff2";
                    break;
                case "eot":
                    mimeType = "application/vnd.ms-fontobject";
                    break;
                case "sfnt":
                    mimeType = "application/font-sfnt";
                    break;
                default:
                    mimeType = "application/octet-stream";
            }
        }
        // This also rewrites audio/mp4 from the platform map, such as for .m4a files.
        if(mimeType.equals("audio/mp4")){
            mimeType = "video/mp4";
        }
        return mimeType;
    }
}
