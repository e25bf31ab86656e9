/*
 * Checks external storage for the app's download folder and deletes file trees. Storage counts as
 * available only when external storage is mounted read-write and the directory exists or can be
 * created; exceptions during the check are logged and reported as false.
 */
package za.co.lannelor.util;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;

public abstract class StorageUtil {
    /**
     * Deletes depth-first, children before the parent, because a non-empty directory cannot be
     * deleted; the result reflects only the top entry, and failures on children are ignored.
     */
    public static boolean deleteRecursive(@NonNull File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteRecursive(child);
            }
        }
        // Returns false for a path that does not exist.
        return fileOrDir.exists() && fileOrDir.delete();
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isStorageAvailable(@Nullable File dir) {
        boolean available = false;

        try {
            if (isExternalStorageWritable() &&
                    isExternalStorageReadable() &&
                    dir != null) {

                // mkdirs also creates missing parent folders, so this check can change the file
                // system.
                if(dir.exists() || dir.mkdirs()) {
                    available = true;
                }
            }
        } catch (Exception e) {
            Timber.w(e, "Error checking storage");
        }

        return available;
    }

    public static boolean isDownloadStorageAvailable() {
        File downloadDir = LannelorApplication.one().getDownloadsDir();
        return isStorageAvailable(downloadDir);
    }
}
