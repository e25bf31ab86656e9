/*
 * Sets up a two-page pager with tabs, opens the tab named in the intent, and builds the category
 * submenu each time the options menu is created. Picking a category stores it on the application
 * object and restarts the loader of each product list fragment now attached; clearing the filter
 * does the same after nulling the category and asking for the menu to be rebuilt. mCategories is
 * the list the menu was last built from, and menu clicks are matched against it.
 */
package za.co.lannelor.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Category;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.util.SignInUtil;

/**
 * The main screen: the library and reading lists as tabs, a category filter in the options menu
 * and the navigation drawer.
 */
public class BrowseActivity extends BaseActivity {

    /** The tabs' titles; the FLAG_TAB extra names the tab to open by one of them. */
    private static final int[] TABS = {R.string.drawer_library_title, R.string.drawer_reading_title};

    /**
     * Replaced each time the menu is built; the ids of the category group's items are these
     * categories' ids.
     */
    private List<Category> mCategories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the library and any other position the reading list, the same
                // order as TABS.
                return position == 0 ? new LibraryListFragment() : new ReadingListFragment();
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TABS[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // The extra holds a string resource id, not a position; any value other than the reading
        // title, including a missing extra, opens the library tab.
        int tab = getIntent().getIntExtra("FLAG_TAB", R.string.drawer_library_title);
        pager.setCurrentItem(tab == R.string.drawer_reading_title ? 1 : 0);
    }

    /** The toolbar's icon opens the drawer. */
    @Override
    protected void setupDrawerIconAction() {
        // Both views are optional in the layout; if either is missing, no toggle is made.
        if (mAppBar != null && mDrawerLayout != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mAppBar,
                    R.string.drawer_open, R.string.drawer_close);
            mDrawerLayout.addDrawerListener(toggle);
            // Sets the icon to match whether the drawer is open now.
            toggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browse, menu);
        SubMenu categoryMenu = menu.findItem(R.id.categories).getSubMenu();
        // Queried each time the menu is created, so the counts shown are those at that moment.
        mCategories = CategoryRepo.findAllWithCounts();
        long selected = LannelorApplication.one().getCategoryId();
        for (Category category : mCategories) {
            // The category id becomes the item id, cast to int; ids must fit in an int for the
            // match in onOptionsItemSelected to find them.
            categoryMenu.add(R.id.category_group, (int) category.getId(), Menu.NONE,
                    category.getLabel() + " (" + category.getCount() + ")")
                    .setChecked(category.getId() == selected);
        }
        // Exclusive checking: checking one category unchecks the others in the group.
        categoryMenu.setGroupCheckable(R.id.category_group, true, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.category_group) {
            for (Category category : mCategories) {
                // Matched against the list the menu was built from; if nothing matches, no
                // category is stored, but the item is still checked and the lists reload.
                if (category.getId() == item.getItemId()) {
                    LannelorApplication.one().setCategory(category);
                }
            }
            // Moves the check mark directly, so the menu needn't be rebuilt.
            item.setChecked(true);
            reloadLists();
            return true;
        }
        if (item.getItemId() == R.id.sign_in) {
            SignInUtil.one().SignInIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Clears the category filter and lists everything again. */
    public void deselectMenuCategory() {
        LannelorApplication.one().setCategory(null);
        // Rebuilds the menu, so no category stays checked and the counts are read again.
        invalidateOptionsMenu();
        reloadLists();
    }

    private void reloadLists() {
        // Only fragments the manager holds now are reloaded; passing the fragment as the callbacks
        // makes it receive the new results.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProductListFragment) {
                ProductListFragment list = (ProductListFragment) fragment;
                list.getLoaderManager().restartLoader(list.getLoaderId(), null, list);
            }
        }
    }
}
