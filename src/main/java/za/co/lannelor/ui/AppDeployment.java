/*
 * Walks the user through a one-time offline deployment. It requests external-storage read access,
 * lets the user pick a zip package through a chooser, turns the picked document into a filesystem
 * path and validates the app.json inside the archive. On confirmation an ImportDataTask writes the
 * user, app checksum, licences, assets and collections into settings and the content provider, in
 * that order, because later steps read the credentials and asset ids set by earlier ones. The
 * visible button marks the stage: button1 picks a file, button2 confirms the import and button3
 * asks for permission again.
 */
package za.co.lannelor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.StorageUtil;

/**
 * Activity that hosts the deployment flow; mAppBar, used in setupDrawerIconAction, comes from
 * BaseActivity.
 */
public class AppDeployment extends BaseActivity {

    @BindView(android.R.id.button1)
    Button mBtn1;
    @BindView(android.R.id.button2)
    Button mBtn2;
    @BindView(android.R.id.button3)
    Button mBtn3;
    @BindView(android.R.id.progress)
    ProgressBar mProgress;
    @BindView(android.R.id.text1)
    TextView mText1;
    @BindView(android.R.id.text2)
    TextView mText2;

    /**
     * Maps each asset's "name" to the product row id returned by its insert. importDataAssets
     * fills it and importDataCollections reads it to link collection children; a repeated name
     * overwrites the earlier id. The task replaces it with an empty map after a successful import.
     */
    @NonNull HashMap<String, Integer> mImportedAssets = new HashMap<>();

    /**
     * Parsed app.json, set only when buildAppData returns without throwing; importFile and the
     * task both refuse to run while it is null.
     */
    @Nullable private JsonObject mAppData;
    /**
     * Archive opened in readImportFile and kept open so importDataAssets can later extract
     * thumbnail entries from it.
     */
    @Nullable private ZipFile mImportFile;
    /**
     * Target directory for copied asset files and extracted thumbnails; it is captured in onCreate
     * and handed to the task.
     */
    @Nullable private File mDownloadsDir;
    /**
     * Directory next to the package that holds the asset files to copy; set by setupPreloadDir and
     * read per asset during import.
     */
    @Nullable private File mPreloadDir;

    /**
     * The storage check decides whether the flow can start at all: without the downloads storage
     * every button is hidden and nothing else happens.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_deployment);
        ButterKnife.bind(this);

        mDownloadsDir = LannelorApplication.one().getDownloadsDir();
        if (!StorageUtil.isStorageAvailable(mDownloadsDir)) {
            setStatus(
                    "Can't access the downloads storage.",
                    "We won't be able to copy the assets and images with out it! Check the device settings.",
                    false);

            mBtn1.setVisibility(View.GONE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);
        }
        else {
            setStatus(
                    "Waiting for file selection ...",
                    "Select the package file you wish to import by hitting the button below.",
                    false);

            mBtn1.setVisibility(View.VISIBLE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);

            // Permission is requested up front so that picking a file through a path-based zip
            // reader can work once the user hits button1.
            checkPermissions();
        }
    }

    /**
     * The close icon routes through onBackPressed, so leaving by the toolbar also stores the
     * run_app_deploy flag as false.
     */
    @Override protected void setupDrawerIconAction() {
        if (mAppBar != null) {
            mAppBar.setTitle(R.string.APP_TITLE);
            mAppBar.setNavigationIcon(R.drawable.ic_close);
            mAppBar.setNavigationOnClickListener(view -> onBackPressed());
            setSupportActionBar(mAppBar);
        }
    }

    /**
     * shouldShowRequestPermissionRationale is true after the user has denied once; then button3 is
     * shown instead of prompting again. Otherwise, including when access is already granted, a
     * request with code 123 is issued and its answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            setStatus(
                    "Permissions required!",
                    "We require permission to access files in your external drives!",
                    false);

            mBtn1.setVisibility(View.GONE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.VISIBLE);
        }
        else {
            ActivityCompat.requestPermissions(
                    this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 123 is handled, matching the code used in checkPermissions and
        // requestPermissionClick.
        switch (requestCode) {
            case 123:
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setStatus(
                            "Waiting for file selection ...",
                            "Select the package file you wish to import by hitting the button below.",
                            false);

                    mBtn1.setVisibility(View.VISIBLE);
                    mBtn2.setVisibility(View.GONE);
                    mBtn3.setVisibility(View.GONE);
                } else {
                    setStatus(
                            "Permissions denied!",
                            "We require permission to access files in your external drives!",
                            false);

                    mBtn1.setVisibility(View.GONE);
                    mBtn2.setVisibility(View.GONE);
                    mBtn3.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Lets the user retry after a denial; the answer goes through the same code 123 branch as the
     * first request.
     */
    @OnClick(android.R.id.button3) protected void requestPermissionClick() {
        ActivityCompat.requestPermissions(
                this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
    }

    /**
     * The busy indicator stays on while the chooser is open; request code 74 is what
     * onActivityResult matches.
     */
    @OnClick(android.R.id.button1) protected void selectFile() {

        setStatus(
                "Selecting file ...",
                "Waiting for the file manager to respond with a valid package file.",
                true);

        mBtn1.setVisibility(View.VISIBLE);
        mBtn2.setVisibility(View.GONE);
        mBtn3.setVisibility(View.GONE);

        // Builds a get-content intent for any file type and wraps it in a chooser titled with the
        // select_a_package_file string.
        Intent getContentIntent = FileUtils.createGetContentIntent();
        Intent intent = Intent.createChooser(getContentIntent,
                getString(R.string.select_a_package_file));

        startActivityForResult(intent, 74);
    }

    /**
     * Runs only after a package has validated; all buttons are hidden first so the user cannot
     * start a second task or pick another file mid-import.
     */
    @OnClick(android.R.id.button2) protected void importFile() {
        if (mAppData != null) {
            mBtn1.setVisibility(View.GONE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);

            ImportDataTask importDataTask = new ImportDataTask(mDownloadsDir);
            // THREAD_POOL_EXECUTOR runs the task off the UI thread; its setStatus calls are
            // marshalled back through runOnUiThread.
            importDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            setStatus(
                    "Invalid import data!",
                    "The appData is invalid or null, Try selecting a different file.",
                    false);

            mBtn1.setVisibility(View.VISIBLE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns at once without calling super or changing the status; every
        // other result reaches super first.
        if (resultCode != RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case 74:
                    if (resultCode == RESULT_OK && data != null) {
                        try {
                            setStatus(
                                    "File Received ...",
                                    "Waiting for the file manager to respond with a valid package file.",
                                    true);

                            Uri uri = data.getData();

                            @SuppressLint("NewApi")
                            String filePath = getDocumentFilePath(uri);

                            // The content Uri is replaced by a Uri over the plain path so that
                            // setupPreloadDir can split its segments and ZipFile can open it by
                            // name. A null path makes one of the next steps throw, which lands in
                            // the catch below and resets to file selection.
                            uri = Uri.parse(filePath);

                            // The preload directory is resolved before reading, and a missing one
                            // only changes the status, which readImportFile's first status call
                            // replaces, so the package can still be confirmed; assets then simply
                            // find nothing to copy.
                            setupPreloadDir(uri);

                            readImportFile(uri);
                        } catch (Exception e) {
                            Timber.e(e, "Error parsing result from document selection.");

                            setStatus(
                                    "Waiting for file selection ...",
                                    "Select the package file you wish to import by hitting the button below.",
                                    false);

                            mBtn1.setVisibility(View.VISIBLE);
                            mBtn2.setVisibility(View.GONE);
                        }
                    }
                    else {
                        setStatus(
                                "Waiting for file selection ...",
                                "Select the package file you wish to import by hitting the button below.",
                                false);

                        mBtn1.setVisibility(View.VISIBLE);
                        mBtn2.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Every status change goes through runOnUiThread so the background task can call this safely;
     * both strings are parsed as HTML so the <b> and <br> markup in messages renders, and active
     * toggles the indeterminate spinner.
     */
    private void setStatus(String status, String desc, boolean active) {
        runOnUiThread(() -> {
            mText1.setText(Html.fromHtml(status));
            mText2.setText(Html.fromHtml(desc));
            mProgress.setIndeterminate(active);
        });
    }

    /**
     * Stores run_app_deploy as false, then starts the main activity with NEW_TASK and CLEAR_TASK
     * so the back stack, this activity included, is discarded.
     */
    @Override public void onBackPressed() {
        SharedPreferences settings = LannelorApplication.one().getSettings();
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("run_app_deploy", false);
        edit.apply();

        Intent intent = new Intent(this, LannelorMainActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
    }

    private void setupPreloadDir(Uri uri) {
        List<String> p = uri.getPathSegments();
        // Drops the last two path segments, making the base the parent of the archive's parent.
        // Example: /storage/emulated/0/Pkg/data/package.zip gives segments storage, emulated, 0,
        // Pkg, data, package.zip, so the base is /storage/emulated/0/Pkg and the preload dir is
        // /storage/emulated/0/Pkg/preload.
        File uriFile = new File("/" + TextUtils.join("/", p.subList(0, p.size() - 2)));
        mPreloadDir = new File(uriFile, "preload");

        // The lowercase name is tried first, then the capitalised one; if neither exists
        // mPreloadDir still points at the Preload path and the status names it.
        if (!mPreloadDir.exists()) {
            mPreloadDir = new File(uriFile, "Preload");

            if (!mPreloadDir.exists()) {
                setStatus(
                        "Preload path not found!",
                        String.format("Could not find the preload path %s",
                                mPreloadDir.getAbsolutePath()),
                        false);
            }
        }

        Timber.i("Preload Dir: %s", mPreloadDir);
    }

    /**
     * Any exception from opening or parsing is caught here and turned into a status message,
     * leaving button1 visible so another file can be chosen.
     */
    private void readImportFile(Uri uri) {
        try {
            setStatus(
                    "Reading input file ...",
                    "We're making sure the file is in the correct format.",
                    true);

            Timber.v("Uri: %s", uri.toString());
            // This is called on the UI thread from onActivityResult, so the text can be set
            // directly here.
            mText2.setText(String.format("The file %s has been selected.", uri.getLastPathSegment()));

            // The archive is opened from the path string; it stays in mImportFile after this
            // method returns.
            mImportFile = new ZipFile(uri.toString());
            List fileHeaders = mImportFile.getFileHeaders();

            for (Object o : fileHeaders) {
                FileHeader fileHeader = (FileHeader) o;

                // Matches every entry whose name ends with app.json, including ones in subfolders;
                // each match is parsed in turn, so the last valid one wins and any invalid one
                // aborts the read.
                if (fileHeader.getFileName().endsWith("app.json")) {
                    ZipInputStream inputStream = mImportFile.getInputStream(fileHeader);

                    // Try-with-resources closes the reader and with it the zip entry stream even
                    // when parsing throws.
                    try (Reader reader = new InputStreamReader(inputStream, "UTF-8")) {
                        mAppData = buildAppData(reader);
                    }
                }
            }

            // Reaching here with mAppData still null means the archive had no app.json entry.
            if (mAppData != null) {
                setStatus(
                        "Waiting for confirmation ...",
                        String.format(
                                "The file looks good! Confirm the import for <b>%s</b> by hitting the button below.",
                                uri.getLastPathSegment()),
                        false);

                mBtn1.setVisibility(View.GONE);
                mBtn2.setVisibility(View.VISIBLE);
            }
            else {
                setStatus(
                        "The app.json was not found in the package file.",
                        "The appData is invalid or null, Try selecting a different file.",
                        false);

                mBtn1.setVisibility(View.VISIBLE);
                mBtn2.setVisibility(View.GONE);
                mBtn3.setVisibility(View.GONE);
            }
        } catch (ZipException | IOException | RuntimeException | AssertionError e) {
            String msg = String.format(
                    "The file '<b>%s</b>' is corrupt, not an archive, or an incorrect format.",
                    uri.getLastPathSegment()) + "<BR>" + e.getMessage();
            setStatus("Could not read archive!", msg, false);

            mBtn1.setVisibility(View.VISIBLE);
            mBtn2.setVisibility(View.GONE);

            Timber.e(e, msg);
        } catch (AppDataException e) {
            setStatus(
                    String.format("Could not read the package file <b>%s</b>!", uri.getLastPathSegment()),
                    e.getDesc(),
                    false);

            mBtn1.setVisibility(View.VISIBLE);
            mBtn2.setVisibility(View.GONE);

            Timber.e(e, "Failed to read archive.");
        }
    }

    @Nullable
    private JsonObject buildAppData(Reader reader) throws RuntimeException, AppDataException {
        // Gson returns null for an empty document, so the first has call below then throws a
        // NullPointerException, caught as a RuntimeException by the caller.
        JsonObject appData = new Gson().fromJson(reader, JsonObject.class);

        // These five sections must exist because the task reads each one; "version" is not
        // asserted, but a missing one makes get return null and getAsString throw.
        Assert.assertTrue(appData.has("app"));
        Assert.assertTrue(appData.has("user"));
        Assert.assertTrue(appData.has("assets"));
        Assert.assertTrue(appData.has("collections"));
        Assert.assertTrue(appData.has("licenses"));

        String version = appData.get("version").getAsString();
        String appId = appData.getAsJsonObject("app").get("appId").getAsString();

        // Accepts an exact match or a package id that becomes the app's id with ".debug" appended.
        // Example: a package for x.y installs into a build whose APP_ID is x.y.debug, but a
        // package for x.y.debug does not install into x.y.
        if (!appId.equals(getString(R.string.APP_ID)) &&
                !(appId +".debug").equals(getString(R.string.APP_ID))) {
            throw new AppDataException("APP_ID_CONFLICT", String.format(
                    "This application id does not match the package file. <br>App: <b>%s</b> <br>File: <b>%s</b>",
                    appId, getString(R.string.APP_ID)));
        }

        // Only version 1.0 is supported; because the id is checked first, a package that fails
        // both checks reports the id conflict.
        if (!version.equals("1.0")) {
            throw new AppDataException("APP_JSON_VERSION_CONFLICT", String.format(
                    "Unsupported JSON version. <br>App: <b>%s</b> <br>File: <b>%s</b>",
                    "1.0", version));
        }

        return appData;
    }

    /**
     * Runs after importDataUser in the task, so getAuthCredentials here is read after the imported
     * session was started; it stores one checksum per user and caches it on the application
     * object.
     */
    private void importDataApp(JsonObject item) {
        Timber.v("App: %s", item.get("appId"));

        setStatus(
                "Importing app data ...",
                "Please wait while we organise the content.",
                true);

        // The key provider name is set on LicenceUtil's static field and persisted under
        // encrypt_provider before the checksum is built, and before importDataLicenses decrypts
        // anything.
        LicenceUtil.KEY_FACTORY_PROVIDER = "BC";
        SharedPreferences.Editor settings = LannelorApplication.one().getSettings().edit();
        settings.putString("encrypt_provider", "BC");
        settings.apply();

        AuthCredentials auth = LannelorApplication.getAuthCredentials();
        ContentResolver contentResolver = getContentResolver();

        // The checksum combines the user id with the public and private keys from the app section;
        // a missing key throws and stops the whole import.
        ApplicationChecksum applicationChecksum = LicenceUtil.buildCheckSum(
                auth.getUserId(),
                item.get("publicKey").getAsString(),
                item.get("privateKey").getAsString());

        // Existing checksum rows for this user are deleted before the insert, so repeating the
        // import still leaves a single row for the user.
        contentResolver.delete(
                LannelorContract.ApplicationCheckSums.buildChecksumsUri(),
                "application_checksum.USER_ID = ?",
                new String[]{String.valueOf(auth.getUserId())});

        contentResolver.insert(
                LannelorContract.ApplicationCheckSums.buildChecksumsUri(),
                LannelorContract.ApplicationCheckSums.toValues(applicationChecksum));

        LannelorApplication.one().setApplicationChecksum(applicationChecksum);
    }

    /**
     * Each licence needs "key", "expires" and "id"; unlike importDataApp, no existing rows are
     * deleted before inserting.
     */
    private void importDataLicenses(JsonArray items) {
        Timber.v("Licenses: %d", items.size());

        setStatus(
                "Importing license data ...",
                "Please wait while we organise the content.",
                true);

        AuthCredentials auth = LannelorApplication.getAuthCredentials();
        ContentResolver contentResolver = getContentResolver();

        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();

            String licenseKey = item.get("key").getAsString();
            String expiresKey = item.get("expires").getAsString();

            LicenceKey licenceKey = new LicenceKey();
            licenceKey.setUserId(auth.getUserId());
            licenceKey.setEntityId(item.get("id").getAsInt());
            licenceKey.setLicenceKey(licenseKey);
            // The expires value is stored encrypted in the package: it is decrypted to a string
            // first, then converted by getLicenseExpiration, and this runs after importDataApp has
            // set the provider and checksum.
            licenceKey.setExpires(
                    LicenceUtil.getLicenseExpiration(
                            LicenceUtil.decryptAsString(expiresKey)));

            contentResolver.insert(
                    LannelorContract.LicenceKeys.buildLicenceKeysUri(),
                    LannelorContract.LicenceKeys.toValues(licenceKey));
        }
    }

    /**
     * First step of the import: builds credentials from the package's user id and token and makes
     * them the active session that later steps read.
     */
    private void importDataUser(JsonObject item) {
        Timber.v("User: %s", item.get("id"));

        setStatus(
                "Importing user data ...",
                "Please wait while we organise the content.",
                true);

        AuthCredentials auth = new AuthCredentials();
        auth.setUserId(item.get("id").getAsInt());
        auth.setAuthToken(item.get("token").getAsString());
        // The session is marked authenticated from package data alone, with a fixed provider name
        // and no server round trip.
        auth.setAuthProvider("LANNELOR");
        auth.setAuthenticated(true);

        // The token and user id are also kept in settings under device_authtoken and
        // app_deployed_user_id.
        SharedPreferences.Editor edit = LannelorApplication.one().getSettings().edit();
        edit.putString("device_authtoken", auth.getAuthToken());
        edit.putInt("app_deployed_user_id", auth.getUserId());
        edit.apply();

        UserRepo.save(auth);
        LannelorApplication.one().startUserSession(auth);
    }

    /**
     * For every asset this inserts a product and an entitlement, copies the asset file from the
     * preload dir, extracts its thumbnail from the archive and, only when the copy worked, adds a
     * completed library item.
     */
    private void importDataAssets(JsonArray items, File downloadsDir) {
        Timber.v("Assets: %s", items);

        setStatus(
                "Importing asset data ...",
                "Please wait while we organise the content.",
                true);

        AuthCredentials auth = LannelorApplication.getAuthCredentials();
        ContentResolver contentResolver = getContentResolver();

        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();

            // "name" is read unconditionally here, so an asset without it throws and aborts the
            // whole import even though the name field below is guarded.
            setStatus(
                    String.format("Importing asset %s ...", item.get("name").getAsString()),
                    "Please wait while we organise the content.",
                    true);

            // "thumbnail" is required too; its value plus .jpg names both the archive entry and
            // the local file. Example: thumbnail abc becomes abc.jpg in the downloads dir.
            String thfilename = item.get("thumbnail").getAsString()+".jpg";

            File thfile = new File(downloadsDir.getAbsolutePath(), thfilename);

            Product product = new Product();
            if (item.has("name")) {
                product.setName(item.get("name").getAsString());
            }

            if (item.has("id")) {
                product.setEntityId(item.get("id").getAsInt());
            }

            if (item.has("isbn")) {
                product.setReferenceCode(item.get("isbn").getAsString());
            }

            if (item.has("title")) {
                product.setLabel(item.get("title").getAsString());
            }

            if (item.has("productId")) {
                product.setIapId(item.get("productId").getAsString());
            }

            if (item.has("description")) {
                product.setProductDescription(item.get("description").getAsString());
            }

            if (item.has("language")) {
                product.setLanguage(item.get("language").getAsString());
            }

            if (item.has("copyright")) {
                product.setCopyright(item.get("copyright").getAsString());
            }

            if (item.has("authors")) {
                product.setAuthors(item.get("authors").getAsString());
            }

            if (item.has("edition")) {
                product.setEdition(item.get("edition").getAsString());
            }

            if (item.has("publisher")) {
                product.setPublisher(item.get("publisher").getAsString());
            }

            if (item.has("assetUrl")) {
                product.setProductDownloadURL(item.get("assetUrl").getAsString());
            }

            if (item.has("size")) {
                product.setProductDownloadSize(item.get("size").getAsInt());
            }

            // Both image fields point at the local thumbnail path, whether or not extraction below
            // succeeds.
            product.setProductImageURL(thfile.getAbsolutePath());
            product.setStoredImage(thfile.getAbsolutePath());

            // The type comes from the download URL's extension, compared case-insensitively.
            // Example: .../book.PDF gives PDF. An extension outside the six listed leaves the
            // document type unset.
            String ext = MimeTypeMap.getFileExtensionFromUrl(product.getProductDownloadURL());

            if (ext.equalsIgnoreCase("epub")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
            } else if (ext.equalsIgnoreCase("pdf")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.PDF);
            } else if (ext.equalsIgnoreCase("snap")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.SNAP);
            } else if (ext.equalsIgnoreCase("apk")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.APP);
            } else if (ext.equalsIgnoreCase("mp3")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.AUDIO);
            } else if (ext.equalsIgnoreCase("mp4")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.VIDEO);
            }

            product.setAssetType("asset");

            Uri productResult = contentResolver.insert(LannelorContract.Products.buildProductsUri(),
                    LannelorContract.Products.toValues(product));
            // The new row id is parsed from the Uri returned by the insert and recorded under the
            // product name for importDataCollections.
            int productId = Integer.valueOf(LannelorContract.Products.getProductId(productResult));
            product.setId(productId);
            mImportedAssets.put(product.getName(), productId);

            // An entitlement is inserted for every asset, including ones whose file is not found
            // in the preload dir.
            final Entitlement entitlement = new Entitlement(product, auth.getUserId());

            Uri entitlementResult = contentResolver.insert(
                    LannelorContract.Entitlements.buildEntitlementsUri(),
                    LannelorContract.Entitlements.toValues(entitlement));
            String entitlementId =
                    LannelorContract.Entitlements.getEntitlementId(entitlementResult);

            // The destination name comes from DownloadService, so the copied file sits where that
            // service names its files for this user and entity.
            String newFilename = DownloadService.buildAssetFilename(auth.getUserId(),
                    product.getEntityId());
            File assetFile =
                    new File(downloadsDir.getAbsolutePath(), newFilename);

            boolean copySuccessful = false;

            // The entity id name is tried before the product name. Example: entity 42 with ext pdf
            // looks for 42.pdf, then <name>.pdf, in mPreloadDir. A copy error is logged and leaves
            // copySuccessful false instead of aborting the import.
            try {
                File isbnFile = new File(mPreloadDir, product.getName() + "." + ext);
                File entityFile =
                        new File(mPreloadDir, product.getEntityId() + "." + ext);

                if (entityFile.exists()) {
                    try (FileInputStream in = new FileInputStream(entityFile); FileOutputStream out = new FileOutputStream(assetFile)) {
                        IOUtils.copy(in, out);
                    }
                    Timber.v("Copied asset file %s", entityFile.getAbsolutePath());
                    copySuccessful = true;
                } else if (isbnFile.exists()) {
                    try (FileInputStream in = new FileInputStream(isbnFile); FileOutputStream out = new FileOutputStream(assetFile)) {
                        IOUtils.copy(in, out);
                    }
                    Timber.v("Copied asset file %s", isbnFile.getAbsolutePath());
                    copySuccessful = true;
                } else {
                    Timber.v("Did not find asset file %s or %s",
                            isbnFile.getAbsolutePath(),
                            entityFile.getAbsolutePath());
                }
            } catch (Exception e) {
                Timber.w(e, "Error copying asset.");
            }

            try {
                // Extraction runs only when the thumbnail's canonical path is inside the downloads
                // dir, so a thumbnail name containing .. that resolves elsewhere is skipped.
                if (mImportFile != null && isInsideDir(downloadsDir, thfile)) {
                    // Every archive entry ending with the thumbnail name is written to the same
                    // file, so the last match is what remains.
                    for (Object o : mImportFile.getFileHeaders()) {
                        FileHeader fileHeader = (FileHeader) o;
                        if (fileHeader.getFileName().endsWith(thfilename)) {
                            try (ZipInputStream in = mImportFile.getInputStream(fileHeader);
                                 FileOutputStream out = new FileOutputStream(new File(thfile.getAbsolutePath()))) {
                                IOUtils.copy(in, out);
                            }
                            Timber.v("Copied image file %s", thfile.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                Timber.w(e, "Error copying thfilename.");
            }

            // Library items exist only for copied assets. "encrypted", "size" and "assetUrl" are
            // read without checks here, so their absence throws and aborts the import; size fills
            // the downloaded, total and size fields so the item reads as fully downloaded.
            if (copySuccessful) {
                UserLibraryItem libraryItem = new UserLibraryItem();
                libraryItem.setProductId(productId);
                libraryItem.setEntityId(product.getEntityId());
                libraryItem.setDateCreated(new Date());
                libraryItem.setUserId(auth.getUserId());
                libraryItem.setLabel(product.getLabel());
                libraryItem.setEncrypted(item.get("encrypted").getAsBoolean());
                libraryItem.setDownloadBytes(item.get("size").getAsLong());
                libraryItem.setDownloadSize(item.get("size").getAsInt());
                libraryItem.setDownloadTotalBytes(item.get("size").getAsLong());
                libraryItem.setDownloadUrl(item.get("assetUrl").getAsString());
                libraryItem.setDownloadId(product.getEntityId());
                libraryItem.setEntitlementId(Integer.valueOf(entitlementId));
                libraryItem.setImageUrl(product.getProductImageURL());
                libraryItem.setStoredImage(product.getProductImageURL());
                libraryItem.setStatus(UserLibraryItem.STATUS.COMPLETE);
                libraryItem.setFilePath(assetFile);
                libraryItem.setDocumentType(product.getDocumentType());

                Uri uri = contentResolver.insert(
                        LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                        LannelorContract.UserLibraryItems.toValues(libraryItem));
                // The parsed id is not kept; the call only reads the Uri returned by the insert.
                LannelorContract.UserLibraryItems.getUserLibraryItemId(uri);
            }
        }
    }

    /**
     * Each collection's "id" becomes the category name, so a category with that name that already
     * exists is reused instead of inserted again. Must run after importDataAssets because children
     * are resolved through mImportedAssets.
     */
    private void importDataCollections(JsonArray items) {
        Timber.v("Collections: %s", items);

        ContentResolver contentResolver = getContentResolver();

        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();

            setStatus(
                    String.format("Importing collections %s ...", item.get("label").getAsString()),
                    "Please wait while we organise the content.",
                    true);

            Category category = new Category();
            category.setLabel(item.get("label").getAsString());
            category.setName(item.get("id").getAsString());

            Category c = CategoryRepo.findOneWhere("name = ?",
                    new String[] {category.getName()});

            String categoryId;

            if (c == null) {
                Uri uri = contentResolver.insert(
                        LannelorContract.Categories.buildCategoryUri(),
                        LannelorContract.Categories.toValues(category));
                categoryId = LannelorContract.Categories.getCategoryId(uri);
            }
            else {
                categoryId = String.valueOf(c.getId());
            }

            for (JsonElement child : item.get("children").getAsJsonArray()) {
                // Children are asset names; one not imported in this run gives a null id, which
                // String.valueOf stores as the text null.
                Integer id = mImportedAssets.get(child.getAsString());

                ContentValues contentValues = new ContentValues();
                contentValues.put("category_id", categoryId);
                contentValues.put("product_id", String.valueOf(id));

                // The link Uri is built from the category id parsed as a long, whether the id came
                // from a fresh insert or an existing row.
                contentResolver.insert(
                        LannelorContract.Categories.buildProductCategoryItemUri(
                                Long.valueOf(categoryId)),
                        contentValues);
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. The trailing
     * separator stops a sibling prefix from matching: base /data/dl/ accepts /data/dl/a.jpg but
     * not /data/dl2/a.jpg.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The library's path lookup is tried first; only a null result for an external storage
     * document falls back to parsing the document id. Example: primary:Download/p.zip becomes the
     * external storage directory plus /Download/p.zip. Any other prefix is taken as a volume uuid
     * and resolved below; null is returned when nothing matches.
     */
    @SuppressLint("NewApi") private String getDocumentFilePath(Uri uri) {
        String filePath = FileUtils.getPath(this, uri);
        if (filePath == null && FileUtils.isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            if ("primary".equalsIgnoreCase(type)) {
                filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {
                StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

                //List all storage devices to get file path
                try {
                    // The volume list and StorageVolume getters are looked up by name through
                    // reflection; any lookup or invoke failure is logged and leaves filePath null.
                    final Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                    final Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                    final Method getUuid = storageVolumeClazz.getMethod("getUuid");
                    final Method getState = storageVolumeClazz.getMethod("getState");
                    final Method getPath = storageVolumeClazz.getMethod("getPath");
                    final Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
                    final Method isEmulated = storageVolumeClazz.getMethod("isEmulated");

                    final Object result = getVolumeList.invoke(mStorageManager);

                    final int length = Array.getLength(result);
                    for (int i = 0; i < length; i++) {
                        final Object storageVolumeElement = Array.get(result, i);
                        // Read-only mounts count as mounted, so a package on a write-protected
                        // card can still be found.
                        final boolean mounted =
                                Environment.MEDIA_MOUNTED.equals(getState.invoke(storageVolumeElement)) ||
                                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(getState.invoke(storageVolumeElement));

                        // Skip unmounted volumes and the emulated primary storage
                        if (!mounted) {
                            continue;
                        }
                        else if ((boolean) isPrimary.invoke(storageVolumeElement) &&
                                (boolean) isEmulated.invoke(storageVolumeElement)) {
                            continue;
                        }

                        final String uuid = (String) getUuid.invoke(storageVolumeElement);

                        // A volume matches when its uuid equals the document id prefix; if several
                        // match, the last one's path is kept.
                        if (uuid != null && uuid.equals(type))  {
                            filePath = getPath.invoke(storageVolumeElement) + "/" + split[1];
                        }
                    }
                } catch (Exception ex) {
                    Timber.e(ex, "Error getting file path.");
                }
            }
        }

        return filePath;
    }

    /**
     * The message holds a short error code for logging, while desc holds the HTML text shown as
     * the second status line.
     */
    private class AppDataException extends Exception {
        private final String desc;

        AppDataException(String error, String desc) {
            super(error);
            this.desc = desc;
        }

        String getDesc() {
            return desc;
        }
    }

    /**
     * Holds the downloads dir captured when the import was confirmed and runs every import step on
     * a pool thread.
     */
    class ImportDataTask extends AsyncTask<Void, Void, Void> {

        private final File downloadsDir;

        ImportDataTask(File downloadsDir) {
            this.downloadsDir = downloadsDir;
        }

        @Override protected Void doInBackground(Void... params) {
            if (mAppData != null) {
                try {
                    setStatus(
                            "Processing import ...",
                            "Please wait while we organise the content.",
                            true);

                    // The order matters: user first to start the session the later steps read, app
                    // next to set the provider and checksum before licences are decrypted, and
                    // assets before collections so mImportedAssets is filled.
                    importDataUser(mAppData.getAsJsonObject("user"));
                    importDataApp(mAppData.getAsJsonObject("app"));
                    importDataLicenses(mAppData.getAsJsonArray("licenses"));
                    importDataAssets(mAppData.getAsJsonArray("assets"), downloadsDir);
                    importDataCollections(mAppData.getAsJsonArray("collections"));

                    setStatus(
                            "Cleaning up ...",
                            "Please wait while we organise the content.",
                            true);

                    // The map is emptied only after a successful run, so a failed run leaves its
                    // entries behind.
                    mImportedAssets = new HashMap<>();

                    SharedPreferences settings = LannelorApplication.one().getSettings();
                    SharedPreferences.Editor edit = settings.edit();
                    // These flags are written only when every step finished; after a failure they
                    // stay unchanged.
                    edit.putBoolean("run_app_deploy", false);
                    edit.putBoolean("run_startup_load", false);
                    edit.putBoolean("app_is_deployed", true);
                    edit.apply();
                }
                catch (Exception e) {
                    Timber.e(e, "Error importing.");

                    setStatus(
                            "Error occurred during data import.",
                            "The import has been stopped. Please uninstall this application and try again.",
                            false);
                }
            }
            else {
                setStatus(
                        "Error occurred during data import.",
                        "The import has been stopped. Please uninstall this application and try again.",
                        true);
            }

            return null;
        }

        /**
         * Runs on the UI thread, so the Handler binds to the main looper; after one second it
         * opens BrowseActivity and finishes, whether the import succeeded or failed.
         */
        @Override protected void onPostExecute(Void result) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                Intent intent = new Intent(AppDeployment.this, BrowseActivity.class);
                startActivity(intent);
                finish();
            }, 1000);
        }
    }
}
