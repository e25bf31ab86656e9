package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in of the aFileChooser library's FileUtils (not served by a registry): the three members
 * the app calls. A file is chosen through the system's ACTION_GET_CONTENT picker and its result
 * resolved to a path on the device.
 */
public class FileUtils {

    /** An intent for the system's picker of any openable file. */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** The path of a file:// uri, or the data column a content:// uri's provider gives; else null. */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // External storage documents give null here, while aFileChooser builds their path from the
        // document id.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()) && !isExternalStorageDocument(uri)) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** Whether the uri is a document of the external storage provider. */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
}
