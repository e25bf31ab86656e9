/*
 * Shows the user's reading list through the shared product-list screen: it supplies its own
 * layouts and loader id and queries the reading-products URI in the default library order. A
 * loading view is shown as soon as the view is created.
 */
package za.co.lannelor.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;

public class ReadingListFragment extends ProductListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = super.onCreateView(inflater, container, savedInstanceState);
        // The loading view is shown after the parent has built the view it lives in.
        showLoadingView();
        return fragmentRoot;
    }

    @Override
    public int getProductListLayout() {
        return R.layout.fragment_products_reading;
    }

    @Override
    public int getProductItemLayout() {
        return R.layout.list_item_reading;
    }

    @Override
    public int getLoaderId() {
        // Loader id 13 keeps this cursor loader apart from other loaders of the same loader
        // manager.
        return 13;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = LannelorContract.Products.buildListingReadingProductsUri();
        String sortOrder = LannelorContract.Products.getDefaultLibrarySortOrder();
        // A null projection, selection and arguments fetch all columns of every reading product.
        return new CursorLoader(getActivity(), uri, null, null, null, sortOrder);
    }
}
