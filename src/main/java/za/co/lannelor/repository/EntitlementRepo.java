/*
 * Looks up and upserts entitlements in the app's content provider, keyed by user and entity id.
 * saveEntitlements stamps every entitlement with a single update time, the current time unless one
 * is given. It then queries for an existing row per entitlement to choose between update and
 * insert, and applies all operations in one batch.
 */
package za.co.lannelor.repository;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.provider.LannelorContract;

public class EntitlementRepo {

    @Nullable
    public static Entitlement findOneByUserIdAndEntityId(int userId, long entityId) {
        Entitlement entitlement = null;
        ContentResolver cr = LannelorApplication.one().getContentResolver();
        Cursor cursor = cr.query(LannelorContract.Entitlements.buildEntitlementsUri(), null,
                "ENTITY_ID = ? AND USER_ID = ?", new String[]{String.valueOf(entityId), String.valueOf(userId)}, null);
        if(cursor != null) {
            // If several rows match the user and entity pair, only the first is converted.
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                entitlement = LannelorContract.Entitlements.fromCursor(cursor);
            }
            cursor.close();
        }
        return entitlement;
    }

    @WorkerThread public static void saveEntitlements(List<Entitlement> entitlements) {
        // The epoch-millisecond time is taken once, so every entitlement in this call gets the
        // same updated value.
        saveEntitlements(entitlements, new Date().getTime());
    }

    @WorkerThread public static void saveEntitlements(List<Entitlement> entitlements, Long updated) {
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.addAll(StreamSupport.stream(entitlements).map(entitlement -> {
                Timber.v("Synchronizing Entitlement: %s", entitlement.getProductName());
                // setUpdated changes the caller's objects before toValues reads them, so the stamp
                // is stored by both updates and inserts.
                entitlement.setUpdated(updated);
                ContentProviderOperation operation;

                // The lookup runs per entitlement before the batch is applied. Two incoming
                // entitlements with the same user and entity that are not yet stored both become
                // inserts.
                Entitlement e = findOneByUserIdAndEntityId(entitlement.getUserId(), entitlement.getEntityId());

                if (e != null) {
                    operation = ContentProviderOperation.newUpdate(LannelorContract.Entitlements.buildEntitlementUri(e.getId()))
                            .withValues(LannelorContract.Entitlements.toValues(entitlement))
                            .build();
                } else {
                    operation = ContentProviderOperation.newInsert(LannelorContract.Entitlements.buildEntitlementsUri())
                            .withValues(LannelorContract.Entitlements.toValues(entitlement))
                            .build();
                }

                return operation;
            }).collect(Collectors.toList()));
            LannelorApplication.one().getContentResolver().applyBatch("za.co.lannelor.getawaymagazine.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            // Failures are logged and not rethrown, so the caller gets no signal about whether the
            // batch was applied.
            Timber.w(e, "Error updating Entitlements");
        } catch(Exception e) {
            Timber.e(e, "Error updating Entitlements");
        }
    }
}
