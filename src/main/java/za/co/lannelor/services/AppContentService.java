/*
 * Background sync service that runs a fixed sequence of steps on the IntentService worker thread,
 * with boolean extras on each intent choosing which steps run. In order, it refreshes the static
 * category ids from stored categories and can renew the auth token, register the device and
 * transfer an orphaned user. When the network is up it can also pull categories, products and
 * entitlements from the API. It then saves the sync times, can run the legacy upgrade, copies
 * product image URLs into the user library table, and broadcasts a local intent that echoes the
 * flags. Each API pull catches and logs its own exception, so a failed pull does not stop the
 * later steps.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.PagedList;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.provider.LannelorDatabase;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.EntitlementRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.util.DeviceRegisterUtil;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LegacyUpgradeUtil;
import za.co.lannelor.util.SignInUtil;
import za.co.lannelor.util.LannelorApiUtil;
import za.co.lannelor.util.SyncUtil;
import za.co.lannelor.util.UserTransferUtil;

public class AppContentService extends IntentService {

  public AppContentService() {
    super("AppContentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService already handles intents one at a time; the lock also serialises execute with
    // any other code that synchronises on this instance.
    synchronized (this) {
      execute(intent);
    }
  }

  @WorkerThread
  protected void execute(Intent intent) {

    // Every flag defaults to false, so an intent with no extras still refreshes the category ids,
    // saves the sync times, updates library image URLs and broadcasts.
    final boolean renewToken = intent.getBooleanExtra("RENEW_TOKEN", false);
    final boolean registerDevice = intent.getBooleanExtra("REGISTER_DEVICE", false);
    final boolean legacyUpgrade = intent.getBooleanExtra("LEGACY_UPGRADE", false);
    final boolean syncOrphanedUser = intent.getBooleanExtra("SYNC_ANONYMOUS_USER", false);
    final boolean syncCategories = intent.getBooleanExtra("SYNC_CATEGORIES", false);
    final boolean syncEntitlements = intent.getBooleanExtra("SYNC_ENTITLEMENTS", false);
    final boolean sendNotification = intent.getBooleanExtra("SHOW_NOTIFICATION", false);
    final boolean syncProducts = intent.getBooleanExtra("SYNC_PRODUCTS", false);
    final long startTime = System.currentTimeMillis();

    // These values are read once, before any token renewal, so the orphaned-user and entitlement
    // steps below use the authentication state from before renewal.
    final boolean isAuthenticated = LannelorApplication.isAuthenticated();
    final boolean networkAvailable = LannelorApplication.isNetworkAvailable();
    final AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();

    if (sendNotification) {
      SyncUtil.sendNotification(this);
    }

    //update static category ids
    for (Category category : CategoryRepo.findAll()) {
      // Category names are matched case-insensitively, and other names are ignored. This runs
      // before the category pull, so the ids come from categories stored by an earlier sync.
      switch (category.getName().toUpperCase()) {
        case "EBOOKS":
          LannelorContract.Categories.CATEGORY_EBOOKS.setId(category.getId());
          break;
        case "LIBRARY":
          LannelorContract.Categories.CATEGORY_LIBRARY.setId(category.getId());
          break;
        case "RESOURCES":
          LannelorContract.Categories.CATEGORY_RESOURCES.setId(category.getId());
          break;
      }
    }

    final String authToken = authCredentials.getAuthToken();
    // Renewal needs network, the flag and a non-empty stored token; a failed renewal is only
    // logged and the sync carries on.
    if(networkAvailable && renewToken && !TextUtils.isEmpty(authToken)){
      Timber.i("Renew auth token");
      AuthCredentials renewedCredentials = renewAuthToken(authToken);
      if (!renewedCredentials.isAuthenticated()) {
        Timber.e("Renew auth token failed.");
      }
    }

    if (networkAvailable && registerDevice) {
      Timber.d("Registering device");
      new DeviceRegisterUtil().registerDevice(this);
    }

    // This step does not check network availability.
    if (syncOrphanedUser && isAuthenticated) {
      Timber.d("Syncing orphaned user");
      new UserTransferUtil().transferUser(this);
    }

    if (networkAvailable) {
      //product categories
      if (syncCategories) {
        try {
          Timber.d("Load API Categories");
          List<Category> categories = pullCategories();
          CategoryRepo.saveCategories(categories);
          // The timestamp is set only after both the pull and the save succeed. It uses startTime,
          // so every step in one run records the same time.
          SyncUtil.LAST_SYNC_CATEGORIES = startTime;
        } catch (Exception e) {
          Timber.w(e, "Error syncing entitlements.");
        }
      }

      //[products]
      if (syncProducts) {
        try {
          // Products are only pulled in store mode.
          if (LannelorApplication.IS_STORE_MODE){
            Timber.d("Load API Products");
            //save
            ProductRepo.saveProducts(LannelorApiUtil.pullProducts(this, 0, 36, 36));

          }
          // The product sync time is still recorded outside store mode, even though nothing was
          // pulled.
          SyncUtil.LAST_SYNC_PRODUCTS = startTime;
        } catch (Exception e) {
          Timber.w(e, "Error syncing entitlements.");
        }
      }

      //entitlements
      if (syncEntitlements) {
        try {
          if (isAuthenticated || SignInUtil.isDeployedUser()) {
            Timber.d("Load API Entitlements");
            int userId = authCredentials.getUserId();
            // With limit 999 and max 1000, pullEntitlements requests a second page only while
            // fewer than 1000 items have been counted as fetched.
            int start = 0;
            int limit = 999;
            int max = 1000;
            List<Product> products = pullEntitlements(userId, start, limit, max);
            //convert - [products] > [entitlements]
            List<Entitlement> entitlements = StreamSupport.stream(products)
                    .map(entity -> new Entitlement(entity, userId))
                    .collect(Collectors.toList());
            //save
            EntitlementRepo.saveEntitlements(entitlements);
            // Entitled products are also written to the product table, which
            // updateUserLibraryItemData reads image URLs from.
            ProductRepo.saveProducts(products);
          }
          // This is recorded even when the user is neither authenticated nor deployed and no pull
          // happened.
          SyncUtil.LAST_SYNC_ENTITLEMENTS = startTime;
        } catch (Exception e) {
          Timber.w(e, "Error syncing entitlements.");
        }
      }
    }

    // This runs whether or not the network was available, persisting whichever timestamps were set
    // above.
    SyncUtil.one().saveSyncTimes();

    // After the entitlement sync, so the products the old app's files and keys belong to are stored.
    if (legacyUpgrade) {
      Timber.d("Executing upgrade");
      new LegacyUpgradeUtil().executeUpgrade(this);
    }

    // This runs after the product and entitlement saves, so image URLs come from the freshly
    // stored products.
    updateUserLibraryItemData();

    //create results data to propagate back to activities
    Intent localIntent = new Intent();
    // Only the requested flags are echoed; receivers get no per-step success status.
    localIntent.putExtra("RENEW_TOKEN", renewToken);
    localIntent.putExtra("REGISTER_DEVICE", registerDevice);
    localIntent.putExtra("LEGACY_UPGRADE", legacyUpgrade);
    localIntent.putExtra("SYNC_ANONYMOUS_USER", syncOrphanedUser);
    localIntent.putExtra("SYNC_CATEGORIES", syncCategories);
    localIntent.putExtra("SYNC_ENTITLEMENTS", syncEntitlements);
    localIntent.putExtra("SHOW_NOTIFICATION", sendNotification);
    localIntent.putExtra("SYNC_PRODUCTS", syncProducts);
    localIntent.setAction("za.co.lannelor.getawaymagazine.intent.action.API_SYNC");

    //publish results
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

    if (sendNotification) {
      SyncUtil.closeNotification(this);
    }

    Timber.v("Sync completed");
  }

  /**
   * The correlated subquery sets each user_library row's image URL from the product with the same
   * entity id; under SQL rules, rows with no matching product get NULL.
   */
  private void updateUserLibraryItemData() {
    LannelorDatabase db = new LannelorDatabase(this);
    SQLiteDatabase database = db.getWritableDatabase();
    database.execSQL(
            " UPDATE user_library SET PRODUCT_IMAGE_URL =  (SELECT product_image_url FROM products WHERE products.entity_id = user_library.ENTITY_ID)"
          );
    db.close();
  }


  /**
   * Fetches one page of entitled products, then recurses with start set to page times limit. For
   * example, if the response reports page 1 and total 1500 with limit 999, 999 is below both 1500
   * and max, so it fetches again from 999. If the next page reports 2, the count becomes 1998,
   * which is not below max, so paging stops. A failed call throws and discards pages already
   * gathered.
   */
  @NonNull
  @WorkerThread
  private List<Product> pullEntitlements(int userId, int start, int limit, int max) throws Exception{

    List<Product> products  = new ArrayList<>();
    Uri.Builder uri = Uri.parse(getString(R.string.API_ENDPOINT_LIBRARY)).buildUpon();
    uri.appendQueryParameter("appId", getString(R.string.APP_ID));
    uri.appendQueryParameter("userId", String.valueOf(userId));
    uri.appendQueryParameter("start", String.valueOf(start));
    uri.appendQueryParameter("limit", String.valueOf(limit));

    //call api
    JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(this, uri.toString());
    if (!jsonResponse.getSuccess()) {
      throw new Exception("Failed to call api. " + jsonResponse.getErrorString());
    }

    PagedList<Product> pagedList = JsonMappingUtil.toProducts(jsonResponse);
    products.addAll(pagedList.getItems());

    int currentPage = pagedList.getPage();
    int totalCount = pagedList.getTotal();
    int allFetchedCount = currentPage * limit;
    if (totalCount > allFetchedCount && allFetchedCount < max) {
      products.addAll(pullEntitlements(userId, allFetchedCount, limit, max));
    }

    return products;
  }


  /**
   * Builds Category objects with only name and label from the "entities" array; ids are not set
   * here. A response with no JSON object yields an empty list.
   */
  @NonNull
  @WorkerThread
  private List<Category> pullCategories() throws Exception{
    List<Category> list = new ArrayList<>();

    String endpoint = LannelorApiUtil.getCategoriesEndpoint();
    JsonResponse jsonResponse = LannelorApiUtil.getWithJsonResponseWithSecurity(this, endpoint);
    if (!jsonResponse.getSuccess()) {
      throw new Exception("Failed to call api. " + jsonResponse.getErrorString());
    }

    JsonObject jsonObject = jsonResponse.getJsonObject();
    if (null != jsonObject){
      JsonArray entities = jsonObject.getAsJsonArray("entities");
      for (int i=0; i<entities.size(); i++) {
        JsonObject entity = entities.get(i).getAsJsonObject();
        Category category = new Category();
        category.setName(entity.get("name").getAsString());
        category.setLabel(entity.get("displayname").getAsString());
        list.add(category);
      }
    }

    return list;
  }


  /**
   * Starts from unauthenticated credentials with user id 0, which buildFromAuthResponse fills from
   * the response. The credentials are saved and a user session is started only if the result is
   * authenticated; otherwise the unauthenticated object is returned.
   */
  @NonNull
  @WorkerThread
  private AuthCredentials renewAuthToken(String authToken) {
    LannelorApplication application = LannelorApplication.one();
    AuthCredentials authCredentials = new AuthCredentials();
    authCredentials.setAuthenticated(false);
    authCredentials.setUserId(0);

    Uri.Builder builtUri = Uri.parse(LannelorApiUtil.getRenewAuthTokenEndpoint())
            .buildUpon()
            .appendQueryParameter("appId", LannelorApplication.APP_ID)
            .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
            .appendQueryParameter("authToken", authToken);

    JsonResponse response = LannelorApiUtil.getWithJsonResponseWithSecurity(getApplicationContext(), builtUri.toString());
    LannelorApiUtil.buildFromAuthResponse(authCredentials, response);
    if (authCredentials.isAuthenticated()){
      UserRepo.save(authCredentials);
      application.startUserSession(authCredentials);
    }

    return authCredentials;
  }
}
