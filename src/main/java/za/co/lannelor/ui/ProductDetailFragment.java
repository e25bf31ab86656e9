/*
 * Fills a product detail screen from a Product and one cursor row, then sends taps on its single
 * action button to the hosting ProductDetailActivity. The cursor row supplies download status,
 * byte counts, entitlement and, in store mode, store price columns. onCreateView binds the views
 * and shows the loading overlay, and bindProductToView must run after it on the UI thread, once
 * for each new row. Each bind stores product, status and entitled in fields. onActionButton later
 * reads those fields to choose cancel, purchase, download, restart or open.
 */
package za.co.lannelor.ui;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.GooglePrice;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem.STATUS;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.JacketImageUtil;
import za.co.lannelor.util.LocaleUtil;

public class ProductDetailFragment extends Fragment {

    @BindView(R.id.action_btn) Button actionBtn;
    @BindView(R.id.download_progress_text1) TextView progressTextStart;
    @BindView(R.id.download_progress_text2) TextView progressTextEnd;
    @BindView(R.id.progress_bar) ProgressBar progressBar;
    @BindView(R.id.progress_layout) View progressLayout;
    @BindView(R.id.product_list_item_image) ImageView imageView;
    @BindView(R.id.product_title) TextView titleView;
    @BindView(R.id.download_size) TextView downloadSizeText;
    @BindView(R.id.isbn) TextView isbnText;
    @BindView(R.id.summary) TextView summaryView;
    @BindView(R.id.price) TextView priceView;
    @BindView(R.id.publisher) TextView publisherView;
    @BindView(R.id.price_layout) LinearLayout priceLayout;
    @BindView(R.id.isbn_layout) LinearLayout isbnLayout;
    @BindView(R.id.publisher_layout) LinearLayout publisherLayout;
    @BindView(R.id.loading) LinearLayout loadingLayout;

    /**
     * Set by bindProductToView; while it is still null, onActionButton returns without doing
     * anything.
     */
    @Nullable public Product product;
    private Unbinder butterKnifeBinder;
    /**
     * Download status from the most recent bind; onActionButton branches on it.
     */
    public STATUS status;
    /**
     * True when the row's ENTITLED column is 1 or the resolved price is zero or less; in store
     * mode a false value turns an AVAILABLE tap into a purchase.
     */
    public boolean entitled = false;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_product_detail, container, false);
        // The Unbinder is kept so onDestroyView can null every bound view field.
        butterKnifeBinder = ButterKnife.bind(this, root);
        // The overlay stays visible until bindProductToView reaches its last line.
        loadingLayout.setVisibility(View.VISIBLE);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the view fields are null, so bindProductToView must not run again until a new
        // view is created.
        butterKnifeBinder.unbind();
    }

    @UiThread
    public void bindProductToView(@NonNull Product p, @NonNull Cursor data) {
        product = p;
        final Context ctx = getActivity();
        final int percent;
        final String size, percentStr;
        String priceString = "";
        loadingLayout.setVisibility(View.VISIBLE);
        status = STATUS.valueOf(data.getString(data.getColumnIndexOrThrow("STATUS")));
        long bytesDownloaded = data.getLong(data.getColumnIndexOrThrow("DOWNLOAD_BYTES"));
        long bytesTotal = data.getLong(data.getColumnIndexOrThrow("DOWNLOAD_TOTAL_BYTES"));
        Integer productDownloadSize = product.getProductDownloadSize();
        entitled = data.getInt(data.getColumnIndexOrThrow("ENTITLED")) == 1;

        // Outside store mode price stays 0, so the product is always treated as free: entitled
        // becomes true and the price rows are hidden.
        double price = 0;
        if (LannelorApplication.IS_STORE_MODE) {
            GooglePrice googlePrice = LannelorContract.GoogleProducts.fromCursor(data);
            if (googlePrice.isValid()) {
                price = googlePrice.getPriceValue();
                priceString = googlePrice.getPriceText();
            }
            else {
                price = product.getPrice();
                priceString = LocaleUtil.DEFAULT_PRICE_FORMAT.format(price);
            }
        }

        // Always show free products as entitled
        if (price <= 0) {
            entitled = true;
        }

        String downloadDesc = product.getDocumentType().toString();
        // The size is appended only when it is positive, giving the type followed by a short size
        // in brackets; a zero size leaves just the type.
        if (productDownloadSize > 0) {
            downloadDesc += " (" + Formatter.formatShortFileSize(getActivity(), productDownloadSize) + ")";
        }

        JacketImageUtil.with(getActivity(), product, 3, imageView);
        titleView.setText(product.getLabel());
        publisherView.setText(product.getPublisher());
        isbnText.setText(String.valueOf(product.getName()));
        downloadSizeText.setText(downloadDesc);
        // Emptiness is judged from the text the views now hold, and these rows are only ever set
        // to GONE here, never back to VISIBLE.
        if (publisherView.getText().toString().isEmpty()) {
            publisherLayout.setVisibility(View.GONE);
        }

        if (isbnText.getText().toString().isEmpty()) {
            isbnLayout.setVisibility(View.GONE);
        }

        summaryView.setText(processProductDescription(product.getProductDescription()));
        // A free product shows the free label in store mode; otherwise the price view and its
        // whole row are hidden.
        if (price <= 0) {
            if (LannelorApplication.IS_STORE_MODE) {
                priceView.setText(R.string.price_free);
            }
            else {
                priceView.setVisibility(View.GONE);
                priceLayout.setVisibility(View.GONE);
            }
        }
        else {
            priceView.setText(priceString);
        }

        // Each case sets the progress row and the button's text and enabled state; onActionButton
        // maps the same statuses to actions.
        switch (status) {
            case AVAILABLE:
                progressLayout.setVisibility(View.GONE);
                // The price test repeats what entitled already holds, because entitled was forced
                // true for any price of zero or less.
                actionBtn.setText(entitled || price <= 0 ? R.string.tool_title_download : R.string.btn_title_purchase);
                actionBtn.setEnabled(true);
                break;
            case PENDING:
                progressBar.setProgress(0);
                progressBar.setIndeterminate(true);
                progressTextStart.setText(getString(R.string.download_item_downloading));
                progressTextEnd.setText("");
                progressLayout.setVisibility(View.VISIBLE);
                actionBtn.setText(R.string.btn_title_cancel);
                actionBtn.setEnabled(true);
                break;
            case DOWNLOADING:
                // Calculate the percentage of the download
                if (bytesTotal > 0) {
                    // Multiplying before dividing keeps precision, and integer division truncates.
                    // For example, 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99, so only
                    // a full count reaches 100.
                    percent = (int) (bytesDownloaded * 100 / bytesTotal);
                }
                else {
                    // A zero or negative total would divide by zero, so percent drops to 0 and the
                    // indeterminate branch shows the total size instead.
                    percent = 0;
                }

                size = Formatter.formatShortFileSize(ctx, bytesDownloaded) + " / "
                        + Formatter.formatShortFileSize(ctx, bytesTotal);
                percentStr = percent + "%";

                // If no progress is known yet, show an indeterminate bar with the total size
                if (percent <= 0) {
                    progressBar.setIndeterminate(true);
                    progressBar.setProgress(0);
                    progressTextStart.setText(R.string.download_item_downloading);
                    progressTextEnd.setText(Formatter.formatShortFileSize(ctx, bytesTotal));
                }
                // Else if percent value > 0 displays the percentage of the download
                else if (percent < 100) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(percent);
                    progressTextStart.setText(size);
                    progressTextEnd.setText(percentStr);
                }
                // Else if percentage is 100, show the loading progress bar
                else if (percent >= 100) {
                    progressBar.setIndeterminate(true);
                    progressBar.setProgress(100);
                    progressTextStart.setText(R.string.download_item_completing);
                    progressTextEnd.setText(Formatter.formatShortFileSize(ctx, bytesTotal));
                }

                progressLayout.setVisibility(View.VISIBLE);
                actionBtn.setText(R.string.btn_title_cancel);
                actionBtn.setEnabled(true);
                break;
            case ERROR:
                progressBar.setProgress(0);
                progressBar.setIndeterminate(false);
                progressTextStart.setText(R.string.download_item_failed);
                progressTextEnd.setText("");
                progressLayout.setVisibility(View.VISIBLE);
                actionBtn.setText(R.string.btn_title_restart);
                actionBtn.setEnabled(true);
                break;
            case PROCESSING:
                // Show the loading progress bar, but disable the button
                progressBar.setProgress(0);
                progressBar.setIndeterminate(true);
                progressTextStart.setText(getString(R.string.download_item_processing));
                progressTextEnd.setText("");
                progressLayout.setVisibility(View.VISIBLE);
                // The button reads open but is disabled, and onActionButton has no branch for
                // PROCESSING either.
                actionBtn.setText(R.string.btn_title_open);
                actionBtn.setEnabled(false);
                break;
            case COMPLETE:
                progressLayout.setVisibility(View.GONE);
                actionBtn.setText(R.string.btn_title_open);
                actionBtn.setEnabled(true);
                break;
            // Any other status hides the progress row and leaves the button exactly as the
            // previous bind set it.
            default:
                progressLayout.setVisibility(View.GONE);
                break;
        }

        loadingLayout.setVisibility(View.GONE);
    }

    @OnClick(R.id.action_btn)
    protected void onActionButton() {
        // A host of any other class throws ClassCastException here. A detached fragment, or one
        // not yet bound to a product, returns early.
        ProductDetailActivity activity = (ProductDetailActivity) getActivity();
        if (product == null || activity == null) {
            return;
        }

        // Status and entitled come from the last bind; PROCESSING and any unlisted status fall
        // through without an action.
        if (status.equals(STATUS.DOWNLOADING) || status.equals(STATUS.PENDING)) {
            activity.cancelDownload(product);
        }
        else if (status.equals(STATUS.AVAILABLE)) {
            // Outside store mode an AVAILABLE product always downloads, whatever entitled holds.
            if (LannelorApplication.IS_STORE_MODE && !entitled) {
                activity.purchaseProduct(product);
            }
            else {
                activity.startDownload(product);
            }
        }
        else if (status.equals(STATUS.ERROR)) {
            activity.restartDownload(product);
        }
        else if (status.equals(STATUS.COMPLETE)) {
            activity.openProduct(product);
        }
    }

    /**
     * Replaces each literal backslash-r-backslash-n sequence, as written in the text, with two
     * platform line breaks. Null or empty input yields "".
     */
    @NonNull
    public String processProductDescription(@Nullable String description) {

        return !TextUtils.isEmpty(description) ? description.replace("\\r\\n",
                System.getProperty("line.separator") + System.getProperty("line.separator")) : "";
    }
}
