package za.co.lannelor.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.SyncUtil;

/**
 * Convenience/boilerplate for initialisation and toolbar which most of the other activities in this
 * project use. Action bar with back nav, custom nav drawer etc.
 *
 */
public abstract class BaseActivity extends AppCompatActivity
{
	@SuppressWarnings("WeakerAccess")
	@Nullable @BindView(R.id.app_bar) protected Toolbar mAppBar;
	@SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable @BindView(R.id.app_bar_layout) public AppBarLayout mAppBarLayout;

	@SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable @BindView(R.id.drawer_layout) protected DrawerLayout mDrawerLayout;

	@SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable @BindView(R.id.nav_view) protected NavigationView mNavigationView;

	@SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable @BindView(R.id.main_content) public View mMainContent;

	/**
	 * Sets the layout, binds the views and installs the toolbar as the action bar.
	 * @param layoutResID resource ID for the specified content view
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		// Binding happens right after the layout is inflated so the nullable fields below reflect
		// this layout; views missing from it stay null.
		ButterKnife.bind(this);
		if (mAppBar != null)
		{
			setSupportActionBar(mAppBar);
		}
	}

	/**
	 * Called by Android to set up the activity.
	 * @param savedInstanceState the state/context to resume from
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		setupNavDrawer();
		setupAccountBox();
	}

	/**
	 * Called by Android when the activity is displayed to the user.
	 */
	@CallSuper
	protected void onResume()
	{
		super.onResume();
		// Paired with decActivities in onPause so the application can tell whether any of its
		// activities is in the foreground; a subclass that skips super breaks the count.
		LannelorApplication.one().incActivities();
	}

	/**
	 * Called by Android when the activity is paused and about to be taken offstage.
	 */
	@CallSuper
	protected void onPause()
	{
		super.onPause();
		LannelorApplication.one().decActivities();
	}

	/**
	 * Set up the account panel in the Navigation drawer of the launch screen. Details of the user's
	 * Lannelor account (username and email) will be displayed on the panel if they are signed in.
	 */
	private void setupAccountBox()
	{
		if (mNavigationView != null)
		{
			// Header 0 is the account panel; layouts without a header leave the panel untouched.
			View chosenAccountView = mNavigationView.getHeaderView(0);
			if (chosenAccountView != null)
			{
				final boolean authenticated = LannelorApplication.isAuthenticated();

				final AuthCredentials authCreds = LannelorApplication.getAuthCredentials();
				TextView nameText = ButterKnife.findById(chosenAccountView, R.id.profile_name_text);
				TextView emailText = ButterKnife.findById(chosenAccountView, R.id.profile_email_text);

				if (nameText != null && emailText != null)
				{
					// Signed-in users without a username get the app title and support email, just
					// like signed-out users.
					if (authenticated && !TextUtils.isEmpty(authCreds.getUsername()))
					{
						nameText.setText(authCreds.getUsername());
						emailText.setText(authCreds.getEmail());
					}
					else
					{
						nameText.setText(R.string.APP_TITLE);
						emailText.setText(R.string.APP_SUPPORT_EMAIL);
					}
				}

				// Authentication state is captured when the panel is set up, so signing in later
				// does not change this click until setup runs again.
				chosenAccountView.setOnClickListener(v -> {
					if (!authenticated)
					{
						startActivity(new Intent(BaseActivity.this, SplashActivity.class));
					}
				});
			}
		}
	}

	/**
	 * Adapt the nav drawer to the user's signed in/out state.
	 */
	@CallSuper
	protected void setupNavDrawer()
	{
		if (mNavigationView != null)
		{
			mNavigationView.setNavigationItemSelectedListener(menuItem -> {
				if (mDrawerLayout != null) mDrawerLayout.closeDrawer(GravityCompat.START);
				// Picking the entry for the screen already shown only closes the drawer; the base
				// class returns -1 so every item navigates.
				if (menuItem.getItemId() != getSelfNavDrawerItem())
				{
					goToNavDrawerItem(menuItem);
				}
				return true;
			});

			Menu menu = mNavigationView.getMenu();
			final Resources res = getResources();

			// Menu item visibility
			if (LannelorApplication.isAuthenticated())
			{
				// Voucher entry shows only for signed-in users; the resource flag further down can
				// still hide it.
				menu.findItem(R.id.drawer_sign_in_item).setEnabled(false).setVisible(false);
				menu.findItem(R.id.drawer_voucher_item).setEnabled(true).setVisible(true);
			}
			else
			{
				menu.findItem(R.id.drawer_sign_in_item).setEnabled(true).setVisible(true);
				menu.findItem(R.id.drawer_voucher_item).setEnabled(false).setVisible(false);
			}

			// Library and reading entries are always hidden, whatever the sign-in state.
			menu.findItem(R.id.drawer_library_item).setEnabled(false).setVisible(false);
			menu.findItem(R.id.drawer_reading_item).setEnabled(false).setVisible(false);

			if (!res.getBoolean(R.bool.DISPLAY_REDEEM_VOUCHER))
				menu.findItem(R.id.drawer_voucher_item).setEnabled(false).setVisible(false);
			if (!res.getBoolean(R.bool.DISPLAY_DOWNLOADS))
				menu.findItem(R.id.drawer_download_items).setEnabled(false).setVisible(false);
			// An empty URL resource hides its link entry, so the ACTION_VIEW cases below never
			// parse an empty URL.
			if (TextUtils.isEmpty(getString(R.string.STORE_URL)))
				menu.findItem(R.id.drawer_store_link_item).setEnabled(false).setVisible(false);
			if (TextUtils.isEmpty(getString(R.string.FREE_BOOKS_URL)))
				menu.findItem(R.id.drawer_library_link_item).setEnabled(false).setVisible(false);
		}
		setupDrawerIconAction();
	}

	protected void setupDrawerIconAction()
	{
		// A back arrow replaces the drawer toggle only when the layout has both an app bar and a
		// drawer; tapping it finishes the activity.
		if (mAppBar != null && mDrawerLayout != null)
		{
			mAppBar.setNavigationIcon(R.drawable.ic_nav_back);
			mAppBar.setNavigationOnClickListener(view -> finish());
		}
	}

	/**
	 * Figure out if the navigation drawer is in an open position.
	 * @return true if the drawer is open, false otherwise.
	 */
	protected boolean isNavDrawerOpen()
	{
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
	}

	/**
	 * Lookup for the navigation drawer's self menu item.
	 * @return Menu item constant.
	 */
	protected int getSelfNavDrawerItem()
	{
		return -1;
	}

	/**
	 * Responds to the user's selection of other menu items in the drawer.
	 * @param menuItem the menu item that the user selected.
	 */
	@CallSuper
	protected void goToNavDrawerItem(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.drawer_sign_in_item:
				SignInUtil.one().SignInIntent(this);
				break;
			case R.id.drawer_reading_item:
			{
				Intent intent = new Intent(this, BrowseActivity.class);
				// The extra holds a string resource id, which BrowseActivity uses to pick the tab
				// to open.
				intent.putExtra("FLAG_TAB", R.string.drawer_reading_title);
				startActivity(intent);
				finish();
				break;
			}
			case R.id.drawer_library_item:
			{
				Intent intent = new Intent(this, BrowseActivity.class);
				intent.putExtra("FLAG_TAB", R.string.drawer_library_title);
				startActivity(intent);
				finish();
				break;
			}
			case R.id.drawer_store_link_item:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.STORE_URL))));
				break;
			case R.id.drawer_library_link_item:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.FREE_BOOKS_URL))));
				break;
			case R.id.drawer_download_items:
			{
				Intent intent = new Intent(this, DownloadsActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.drawer_voucher_item:
			{
				Intent intent = new Intent(this, RedeemVoucherActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.drawer_settings_item:
			{
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.drawer_help_item:
				showMailToPopup();
				break;
			case R.id.drawer_help_refresh:
				refreshContent();
				break;
		}
	}

	private void showMailToPopup()
	{
		// SENDTO with a mailto URI limits the chooser to email apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.APP_SUPPORT_EMAIL)));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_query_subject, getString(R.string.APP_TITLE)));
		startActivity(Intent.createChooser(intent, getString(R.string.support_query_title)));
	}

	@CallSuper
	protected void refreshContent()
	{
		Timber.d("Refresh content called ...");
		SyncUtil.syncAll(this);
	}

	/**
	 * Manages back press behaviour when drawer is open or closed.
	 */
	@Override
	public void onBackPressed()
	{
		// With the drawer open, back closes it and leaves the activity open.
		if (mDrawerLayout != null && isNavDrawerOpen())
		{
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Sign-in is removed from the options menu each time the menu is prepared once the user is
		// authenticated.
		if (LannelorApplication.isAuthenticated()) {
			// if already authenticated, no need to show this menu.
			menu.removeItem(R.id.sign_in);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
