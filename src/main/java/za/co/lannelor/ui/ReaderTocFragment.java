/*
 * Shows the table of contents of the open EPUB or PDF in a list and reports the chosen entry back
 * to the host activity. newInstance packs product, library item and licence key into the
 * arguments, and onCreate reads them back under the same keys. onCreateView sets up the list and
 * starts a background task that builds the matching adapter, which is attached on the main thread
 * once the task ends. onTocSelected returns a result and finishes the activity.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import nl.siegmann.epublib.domain.Book;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.epub.EpubTocListAdapter;
import za.co.lannelor.epub.EpubUtil;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.pdf.PdfTocListAdapter;
import za.co.lannelor.pdf.PdfUtil;
import za.co.lannelor.ui.widget.DividerItemDecoration;
import za.co.lannelor.ui.widget.RecyclerArrayAdapter;
import za.co.lannelor.ui.widget.VerticalSpaceItemDecoration;

public class ReaderTocFragment extends Fragment {
    private Unbinder butterKnifeBinder;

    @BindView(value=R.id.toc_list)
    RecyclerView mListView;

    public Product product;
    public UserLibraryItem userLibraryItem;
    public LicenceKey licenceKey;
    public RecyclerArrayAdapter mListAdapter;

    /**
     * The keys product, libraryItem and licenceKey must match those read in onCreate.
     */
    public static ReaderTocFragment newInstance(Product product, UserLibraryItem userLibraryItem, LicenceKey licenceKey) {
        ReaderTocFragment readerTocFragment = new ReaderTocFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", product);
        bundle.putSerializable("libraryItem", userLibraryItem);
        bundle.putSerializable("licenceKey", licenceKey);
        readerTocFragment.setArguments(bundle);
        return readerTocFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected to come from newInstance.
        Bundle bundle = getArguments();
        product = (Product) bundle.getSerializable("product");
        userLibraryItem = (UserLibraryItem) bundle.getSerializable("libraryItem");
        licenceKey = (LicenceKey) bundle.getSerializable("licenceKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentRoot = (ViewGroup) inflater.inflate(R.layout.fragment_reader_toc, container, false);
        butterKnifeBinder = ButterKnife.bind(this, fragmentRoot);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A 1-pixel vertical gap plus a drawable divider separate the rows.
        mListView.addItemDecoration(new VerticalSpaceItemDecoration(1));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));

        // The list is filled asynchronously; it stays empty until onPostExecute sets the adapter.
        loadTocData();

        return fragmentRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        butterKnifeBinder.unbind();
    }

    protected void loadTocData() {
        PopulateTocListTask asyncTask = new PopulateTocListTask();
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PopulateTocListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Only EPUB and PDF build an adapter; any other document type leaves mListAdapter
            // unchanged.
            switch (product.getDocumentType()) {
                case EPUB:
                    Book book = null;

                    try {
                        // The book cached by the application is reused; the EPUB is opened from
                        // storage only when no cached book exists.
                        book = (Book) LannelorApplication.one().getBook();

                        // Load epub file instead if book model is null
                        if(book == null) {
                            book = EpubUtil.getBook(userLibraryItem, licenceKey);
                        }
                    } catch (Exception exception) {
                        Timber.e(exception, "Error populating toc list. Could not open book.");
                        // On failure no adapter is built, so the list shows whatever adapter was
                        // there before, or nothing.
                        break;
                    }

                    mListAdapter = new EpubTocListAdapter(ReaderTocFragment.this, EpubUtil.getToc(book));
                    break;

                case PDF:
                    mListAdapter = new PdfTocListAdapter(ReaderTocFragment.this, PdfUtil.getToc(userLibraryItem, licenceKey));
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The view may have been unbound while the task ran, in which case the result is
            // dropped.
            if (mListView != null) {
                mListView.setAdapter(mListAdapter);
                mListView.invalidate();
            }
        }
    }

    /**
     * Called when a table of contents entry is clicked.
     * @param item The selected TOC item
     */
    public void onTocSelected(Location item) {
        // The result bundle carries type toc and the chosen location, nested under the extra
        // result.
        Bundle args = new Bundle();
        args.putSerializable("type", "toc");
        args.putSerializable("result", item);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", args);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }
}
