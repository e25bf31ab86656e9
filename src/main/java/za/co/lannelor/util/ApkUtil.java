/*
 * Reads an APK's package name and version onto a library item so that isPackageInstalled can later
 * compare them with what PackageManager reports, and builds intents that launch an installed
 * package or install an APK. The methods are static and keep no state, and lookup failures are
 * logged and end as false or as an unchanged item.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;

public abstract class ApkUtil {

    public static boolean isPackageInstalled(UserLibraryItem libraryItem) {
        // An empty or null package name, or a package that PackageManager cannot find, ends in
        // false.
        if (!TextUtils.isEmpty(libraryItem.getPackageName())) {
            try {
                PackageManager pm = LannelorApplication.one().getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(libraryItem.getPackageName(), PackageManager.GET_ACTIVITIES);

                // A match on either field is enough, so a stored code of 12 against an installed
                // code of 13 still returns true when both version names are, say, "1.2".
                if (libraryItem.getPackageVersionCode() == packageInfo.versionCode ||
                    (packageInfo.versionName != null && packageInfo.versionName.equals(libraryItem.getPackageVersionName()))) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Timber.w(e, "Package not found");
            }
        }

        return false;
    }

    public static Intent getLaunchIntent(String appName) {
        PackageManager pm = LannelorApplication.one().getPackageManager();
        // PackageManager returns null when the package is absent or has no launch entry, and
        // callers then get null.
        return pm.getLaunchIntentForPackage(appName);
    }

    public static Intent getInstallIntent(Uri uri) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
        return promptInstall;
    }

    public static UserLibraryItem extractLibraryDownloadInfo(Context context, UserLibraryItem libraryItem) {

        try {
            // Only app downloads are parsed. The item is changed in place and returned, and it is
            // left as it was when the archive cannot be read.
            if (libraryItem.getDocumentType().equals(Product.DOCUMENT_TYPE.APP)) {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm
                    .getPackageArchiveInfo(libraryItem.getFile().getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                if (packageInfo != null) {
                    libraryItem.setPackageName(packageInfo.packageName);
                    libraryItem.setPackageVersionCode(packageInfo.versionCode);
                    libraryItem.setPackageVersionName(packageInfo.versionName);
                }
            }
        } catch (Exception ex) {
            Timber.w(ex, "Error reading APK.");
        }

        return libraryItem;
    }
}
