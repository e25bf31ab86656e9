/*
 * Moves locally stored data from one user id to another after sign-in. transferUser reassigns
 * everything owned by id 0 to the signed-in user. On a deployed install it also reassigns the
 * deployed user's data, including application checksums, and then clears the deployed flag.
 * transferUserData rewrites the user id columns of several tables with direct SQL, then renames
 * each of the old user's downloaded asset files to the new user's file name and records the new
 * path through the content provider. The work runs on a worker thread, and failures are logged
 * rather than thrown.
 */
package za.co.lannelor.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.WorkerThread;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.provider.LannelorDatabase;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.services.DownloadService;

public class UserTransferUtil {

    @WorkerThread
    public void transferUser(Context ctx) {
        try {
            LannelorApplication application = LannelorApplication.one();
            int userId = LannelorApplication.getAuthCredentials().getUserId();

            // Nothing happens while the current id is 0, because 0 is the id the data is moved
            // from.
            if (userId != 0) {
                transferUserData(ctx, 0, userId, false);       // Transfer anon data to real user.

                if (SignInUtil.isDeployedUser()) {
                    SharedPreferences settings  = application.getSettings();
                    AuthCredentials deployed = UserRepo.findOneById(settings.getInt("app_deployed_user_id", -1));

                    // Skipped when the deployed user is the signed-in user: with equal ids, the
                    // checksum step would delete that user's rows and have nothing to move back.
                    if (deployed != null && deployed.getUserId() != userId) {
                        transferUserData(ctx, deployed.getUserId(), userId, true);
                    }

                    settings.edit().putBoolean("app_is_deployed", false).apply();
                }

                application.updateUserState();
            }
        } catch (Exception e) {
            Timber.e("Failed to transfer user.");
            Timber.e(e);
        }
    }

    @WorkerThread
    private void transferUserData(Context ctx, int oldUserId, int newUserId, boolean copyApplicationChecksum) {
        LannelorApplication app = LannelorApplication.one();
        // Ordered new then old to match the SET ? WHERE ? placeholders in every UPDATE below.
        String[] oldnew = {String.valueOf(newUserId), String.valueOf(oldUserId)};

        Timber.i("Syncing orphaned user. " + StringUtils.join(oldnew, ", "));
        List<UserLibraryItem> oldUserItems = UserLibraryItemRepo.findAllByUserId(oldUserId);
        LannelorDatabase lannelorDatabase = new LannelorDatabase(ctx);
        SQLiteDatabase writableDatabase = lannelorDatabase.getWritableDatabase();

        try {
            writableDatabase.execSQL("UPDATE entitlements SET USER_ID = ?  WHERE USER_ID = ?", oldnew);
            writableDatabase.execSQL("UPDATE user_library SET USER_ID = ?  WHERE USER_ID = ?", oldnew);
            writableDatabase.execSQL("UPDATE license_keys SET USER_ID = ?  WHERE USER_ID = ?", oldnew);
            writableDatabase.execSQL("UPDATE highlight SET user_id = ?  WHERE user_id = ?", oldnew);
            writableDatabase.execSQL("UPDATE highlight SET _user_id = ?  WHERE _user_id = ?", oldnew);
            writableDatabase.execSQL("UPDATE BOOKMARK SET USER_ID = ?  WHERE USER_ID = ?", oldnew);
            writableDatabase.execSQL("UPDATE BOOKMARK SET _user_id = ?  WHERE _user_id = ?", oldnew);
            writableDatabase.execSQL("UPDATE tracking SET _user_id = ?  WHERE _user_id = ?", oldnew);
            if (copyApplicationChecksum) {
                // The new user's checksum rows are deleted first, so that after the update only
                // the old user's rows remain under the new id.
                writableDatabase.execSQL("DELETE FROM application_checksum WHERE USER_ID = ?", new String[]{String.valueOf(newUserId)});
                writableDatabase.execSQL("UPDATE application_checksum SET USER_ID = ?  WHERE USER_ID = ?", oldnew);
            }
        } catch (SQLException e) {
            Timber.e("Error transferring records.");
        } finally {
            writableDatabase.close();
            lannelorDatabase.close();
        }

        // The old user's items were looked up before their ids were updated.
        StreamSupport.stream(oldUserItems)
                .forEach((UserLibraryItem userLibraryItem) -> {
                    try {
                        File oldAssetFile = new File(app.getDownloadsDir(), DownloadService.buildAssetFilename(oldUserId, userLibraryItem.getEntityId()));
                        File newAssetFile = new File(app.getDownloadsDir(), DownloadService.buildAssetFilename(newUserId, userLibraryItem.getEntityId()));

                        // A file is moved only when the old file exists and the new name is free;
                        // otherwise the row keeps its old FILE_PATH.
                        if (oldAssetFile.exists() && !newAssetFile.exists()) {
                            Files.move(oldAssetFile, newAssetFile);
                            ContentValues values = new ContentValues();
                            values.put("FILE_PATH", newAssetFile.getAbsolutePath());
                            ctx.getContentResolver().update(LannelorContract.UserLibraryItems.buildUserLibraryItemUri(userLibraryItem.getId()), values, null, null);
                        }
                    } catch (IOException e) {
                        Timber.e(e, "Error moving download.");
                    }
                });
    }

}
