/*
 * Opens a library item by product id, running the database and licence lookups on the shared
 * executor and the launch back on the UI thread. The background task hands either the loaded
 * objects or an error message to the UI thread, which opens the matching screen or shows a toast.
 * The activity finishes in both cases, so it never stays on screen.
 */
package za.co.lannelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.repository.LibraryItemRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.util.ApkUtil;
import za.co.lannelor.util.LicenceUtil;

/**
 * Opens a downloaded item from its product id (extra "id"): loads the product, its library item
 * and, for an encrypted item, the licence key off the main thread, starts the reader for the
 * document type and finishes. When the item can't be opened the user is told why.
 */
public class OpenReaderActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to -1, which is passed to both lookups unchanged.
        final long productId = getIntent().getLongExtra("id", -1L);

        LannelorApplication.mExecutor.execute(() -> {
            final Product product = LibraryItemRepo.findOneById(productId);
            final UserLibraryItem item = UserLibraryItemRepo.findOneByProductId(productId);
            LicenceKey key = null;
            String error = null;

            // A missing product and a missing library row both end in the same generic opening
            // error.
            if (product == null || item == null) {
                error = getString(R.string.error_reader_opening_item);
            } else if (item.isEncrypted()) {
                key = LicenceUtil.retrieveLicenceKey(this, LannelorApplication.getAuthCredentials(), product);
                // The key carries its own error text; a null error is what lets the item open.
                error = key.getError();
            }

            // Copied into final locals so the UI-thread lambda can capture them.
            final LicenceKey licenceKey = key;
            final String errorMsg = error;
            runOnUiThread(() -> {
                if (errorMsg == null) {
                    open(product, item, licenceKey);
                } else {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                // finish runs after startActivity, so leaving the opened screen returns past this
                // one.
                finish();
            });
        });
    }

    private void open(Product product, UserLibraryItem item, LicenceKey licenceKey) {
        final Intent intent = new Intent();

        // Media and app items return early with their own intents. EPUB, PDF and snap items only
        // choose a class here and get the shared extras below.
        switch (product.getDocumentType()) {
            case EPUB:
                intent.setClass(this, ReaderEpubActivity.class);
                break;
            case PDF:
                intent.setClass(this, ReaderPdfActivity.class);
                break;
            case SNAP:
                intent.setClass(this, ReaderSnapActivity.class);
                break;
            case AUDIO:
            case VIDEO:
                intent.setClass(this, MediaPlayerActivity.class);
                // The media player receives only the library item, without the product or licence
                // key.
                intent.putExtra("libraryItem", item);
                startActivity(intent);
                return;
            case APP:
                // An installed app is launched by its package name; otherwise the install screen
                // is offered for the item's local APK file.
                startActivity(ApkUtil.isPackageInstalled(item)
                        ? ApkUtil.getLaunchIntent(item.getPackageName())
                        : ApkUtil.getInstallIntent(Uri.fromFile(item.getFile())));
                return;
        }

        intent.putExtra("product", product);
        intent.putExtra("libraryItem", item);
        // For an unencrypted item the licence key is null and is passed that way.
        intent.putExtra("licenceKey", licenceKey);
        startActivity(intent);
    }
}
