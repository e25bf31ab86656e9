/*
 * Sends blocking HTTP requests to the app's backend through Ion and turns the replies into
 * JsonResponse objects, auth credentials or product lists. Endpoint methods build URLs from string
 * resources and the application id. Request methods block on the Ion future, so they must run off
 * the main thread; they record the status code, body and success flag. Secured calls all go
 * through one builder helper that adds the stored auth token and a user-agent header, so
 * credentials must be set on the application before those calls run. Product listing fetches one
 * page per request, recursing until the reported total or the caller's maximum is reached.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.primitives.Ints;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.PagedList;
import za.co.lannelor.domain.Product;
import za.co.lannelor.getawaymagazine.R;

public abstract class LannelorApiUtil {
    //region User agent
    public static String getUserAgent() {
        // Produces text such as "<app title> <version>, Android SDK 28 (9)" from the title
        // resource, the app version and the device build; the secured builder sends it as
        // User-Agent.
        LannelorApplication application = LannelorApplication.one();

        return application.getString(R.string.APP_TITLE) + " " + LannelorApplication.APP_VERSION +
                ", Android SDK " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
    }
    //endregion

    //region Http call
    @WorkerThread
    public static boolean httpCall (Context ctx, String url, String method) {
        // Stays false for any status other than 200 or 201 and for any exception, so a network
        // failure and a rejected request give the same result.
        boolean result = false;
        Builders.Any.B http = buildHttpBuilderWithSecurity(ctx, url, method);

        try {
            // get() blocks until Ion completes; the body is read as a string but only the status
            // code is used.
            Response<String> response = http.asString().withResponse().get();

            if(response.getHeaders().code() == 200 || response.getHeaders().code() == 201) {
                result = true;
            }
        }
        catch(Exception e) {
            Timber.w(e, ctx.getString(R.string.error_retrieving_api_response));
        }
        return result;
    }
    //endregion

    //region Build AuthCredentials
    @NonNull
    public static AuthCredentials buildFromAuthResponse(String token, String userHash) throws UnsupportedEncodingException {
        // Starts unauthenticated with user id 0; these defaults remain when both the token and the
        // hash are empty.
        AuthCredentials auth = new AuthCredentials();
        auth.setAuthenticated(false);
        auth.setUserId(0);

        if (!TextUtils.isEmpty(token)) {
            auth.setAuthToken(token);
            auth.setAuthenticated(true);
        }

        if (!TextUtils.isEmpty(userHash)) {
            // The hash is Base64 of UTF-8 JSON text; bad Base64 or bad JSON throws unchecked
            // exceptions that are not caught here.
            byte[] data = Base64.decode(userHash, Base64.DEFAULT);
            String userDetails = new String(data, "UTF-8");
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(userDetails);
            JsonObject userData = jsonElement.getAsJsonObject();

            // The id may come under "id" or "userId", and "id" wins when both exist; with neither,
            // the id stays 0.
            if (userData.has("id")) {
                auth.setUserId(userData.get("id").getAsInt());
            } else if (userData.has("userId")) {
                auth.setUserId(userData.get("userId").getAsInt());
            }

            // Gson's get returns null for an absent key, so a payload without email or username
            // throws NullPointerException to the caller.
            auth.setEmail(userData.get("email").getAsString());
            auth.setUsername(userData.get("username").getAsString());
        }

        return auth;
    }

    /**
     * Updates an existing credentials object in place from a successful response; fields missing
     * from the response keep their current values. Every exception, including missing email or
     * username, is logged and swallowed, so the object may be left partly updated, for example
     * with a new token but old user fields.
     */
    public static void buildFromAuthResponse(AuthCredentials auth, JsonResponse response) {
        try {
            if (response.getSuccess()) {
                JsonObject jsonObject = response.getJsonObject();

                if (jsonObject != null) {
                    if (jsonObject.has("authToken")) {
                        auth.setAuthToken(jsonObject.get("authToken").getAsString());
                        // Only a non-empty token marks the user authenticated; an empty token does
                        // not reset the flag to false.
                        if (!TextUtils.isEmpty(auth.getAuthToken())) {
                            auth.setAuthenticated(true);
                        }
                    }

                    if (jsonObject.has("user")) {
                        // The "user" value is decoded the same way as userHash in the other
                        // overload.
                        byte[] data = Base64.decode(jsonObject.get("user").getAsString(), Base64.DEFAULT);
                        String userDetails = new String(data, "UTF-8");
                        JsonParser parser = new JsonParser();
                        JsonElement jsonElement = parser.parse(userDetails);
                        JsonObject userData = jsonElement.getAsJsonObject();

                        if (userData.has("id")) {
                            auth.setUserId(userData.get("id").getAsInt());
                        } else if (userData.has("userId")) {
                            auth.setUserId(userData.get("userId").getAsInt());
                        }

                        auth.setEmail(userData.get("email").getAsString());
                        auth.setUsername(userData.get("username").getAsString());
                    }
                }
            }

        } catch (Exception e) {
            Timber.e(e, "Error getting auth response.");
        }
    }
    //endregion

    //region Get Json
    @NonNull
    @WorkerThread
    public static JsonResponse getWithJsonResponseWithoutSecurity(Context ctx, String url) {
        // Unsecured GET: no Token or User-Agent header, only the timeout and JSON headers.
        Timber.d("Requesting [GET]: %s", url);

        Builders.Any.B http = Ion.with(ctx).load("GET", url);
        // checkedCast throws IllegalArgumentException if the timeout does not fit in an int; this
        // runs before the try block, so the exception reaches the caller.
        http.setTimeout(Ints.checkedCast(Const.API_TIMEOUT_NORMAL));
        http.addHeader("Content-Type", "application/json");
        http.addHeader("Accept", "application/json");

        JsonResponse response = new JsonResponse();

        try {
            // Entitlement URLs are read as raw text because the body may be either an object or an
            // array; for an array, only its first element is kept.
            if (url.contains("RetrieveEntitlements")) {
                Response<String> result = http.asString().withResponse().get();

                response.setResponseCode(result.getHeaders().code());

                // Only 200 counts as success on this branch; 201 does not.
                if (result.getHeaders().code() == 200) {
                    JsonElement element = new JsonParser().parse(result.getResult());

                    // The check looks at the raw text, so a body starting with any other
                    // character, whitespace included, is still marked successful but carries no
                    // JSON object.
                    if (result.getResult().startsWith("{")) {
                        response.setJsonObject(element.getAsJsonObject());

                    } else if (result.getResult().startsWith("[")) {
                        // An empty array makes get(0) throw, which the generic catch below turns
                        // into an error response.
                        response.setJsonObject(element.getAsJsonArray().get(0).getAsJsonObject());
                    }

                    response.setSuccess(true);
                }

            } else {
                Response<JsonObject> result = http.asJsonObject().withResponse().get();

                response.setResponseCode(result.getHeaders().code());

                // For other status codes, neither success nor an error string is set here; only
                // the response code records the failure.
                if (result.getHeaders().code() == 200 || result.getHeaders().code() == 201) {
                    JsonObject jsonObject = result.getResult();
                    response.setJsonObject(jsonObject);
                    response.setSuccess(true);
                }
            }

        } catch (InterruptedException | ExecutionException e) {
            // Interrupted or failed futures get the user-facing error string. Any other exception
            // reaches the second catch and gets the same string, but is logged at error level.
            Timber.w(e);
            response.setErrorString(ctx.getString(R.string.error_retrieving_api_response));
            response.setSuccess(false);

        } catch (Exception e) {
            Timber.e(e, "Error getting or parsing api response.");
            response.setErrorString(ctx.getString(R.string.error_retrieving_api_response));
            response.setSuccess(false);
        }

        return response;
    }

    @NonNull
    @WorkerThread
    public static JsonResponse getWithJsonResponseWithSecurity(Context ctx, String url) {

        // Same flow as the unsecured GET, except that the builder carries the auth token and
        // user-agent headers.
        Timber.d("Requesting [GET]: %s", url);
        Builders.Any.B http = buildHttpBuilderWithSecurity(ctx, url, "GET");
        http.addHeader("Content-Type", "application/json");
        http.addHeader("Accept", "application/json");

        JsonResponse response = new JsonResponse();

        try {
            if (url.contains("RetrieveEntitlements")) {
                Response<String> result = http.asString().withResponse().get();

                response.setResponseCode(result.getHeaders().code());

                if (result.getHeaders().code() == 200) {
                    JsonElement element = new JsonParser().parse(result.getResult());

                    if (result.getResult().startsWith("{")) {
                        response.setJsonObject(element.getAsJsonObject());
                    } else if (result.getResult().startsWith("[")) {
                        response.setJsonObject(element.getAsJsonArray().get(0).getAsJsonObject());
                    }

                    response.setSuccess(true);
                }
            } else {
                Response<JsonObject> result = http.asJsonObject().withResponse().get();

                response.setResponseCode(result.getHeaders().code());
                // Unlike the unsecured GET, the body is stored for any status, so error payloads
                // reach the caller; success still reflects only 200 and 201.
                response.setSuccess(result.getHeaders().code() == 200 || result.getHeaders().code() == 201);

                // A nested try means a failure while storing the body keeps the response code and
                // success flag that were already set.
                try {
                    response.setJsonObject(result.getResult());
                }
                catch (Exception e) {
                    Timber.e(e, "Error json parsing response.");
                }

            }

        } catch (InterruptedException | ExecutionException e) {
            Timber.w(e);
            response.setErrorString(ctx.getString(R.string.error_retrieving_api_response));
            response.setSuccess(false);

        } catch (Exception e) {
            Timber.e(e, "Error getting or parsing api response.");
            response.setErrorString(ctx.getString(R.string.error_retrieving_api_response));
            response.setSuccess(false);
        }

        return response;
    }
    //endregion

    //region Post Json
    @NonNull
    @WorkerThread
    public static JsonResponse postAsJsonObjectWithJsonResponse(Context ctx, String url, JsonObject jsonObject) {
        // Only InterruptedException and ExecutionException are caught, so any other runtime
        // exception propagates to the caller.
        Timber.d("Requesting [POST]: %s", url);
        Builders.Any.B http = buildHttpBuilderWithSecurity(ctx, url, "POST");
        http.addHeader("Content-Type", "application/json");
        http.addHeader("Accept", "application/json");

        JsonResponse response = new JsonResponse();

        try {
            // setJsonObjectBody sends the object as the request body; the reply body is kept only
            // for 200 or 201.
            Response<JsonObject> result = http.setJsonObjectBody(jsonObject).asJsonObject().withResponse().get();

            response.setResponseCode(result.getHeaders().code());

            if(result.getHeaders().code() == 200 || result.getHeaders().code() == 201) {
                response.setJsonObject(result.getResult());
                response.setSuccess(true);
            }

        } catch (InterruptedException | ExecutionException e) {
            Timber.w(e);
            response.setErrorString(ctx.getString(R.string.error_retrieving_api_response));
            response.setSuccess(false);
        }

        return response;
    }
    //endregion

    //region Private utils
    private static Builders.Any.B buildHttpBuilderWithSecurity (Context ctx, String url, String method) {
        // Used by every secured request. The token is read from the application's current
        // credentials when the builder is made, so a renewed token applies only to requests built
        // afterwards.
        Builders.Any.B http = Ion.with(ctx).load(method, url);
        http.setTimeout(Ints.checkedCast(Const.API_TIMEOUT_NORMAL));
        http.addHeader("Token", LannelorApplication.getAuthCredentials().getAuthToken());
        http.addHeader("User-Agent", getUserAgent());
        return http;
    }
    //endregion

    //region Api endpoints
    private static String getAssetsApiEndpoint () {
        // The resource is a format string, and APP_ID is substituted into it.
        return String.format(LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_ASSETS), LannelorApplication.APP_ID);
    }

    static String getLicenceKeyRequestEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_DRM) + "/get-licence-key";
    }

    private static String getUserContentApiEndpoint () {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_CONTENT);
    }

    public static String getAuthenticationApiEndpoint () {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_AUTHENTICATION);
    }

    public static String getRedeemVoucherEndpoint(String voucherCode) {
        // For example, content endpoint + "/voucher/<APP_ID>/redeem/ABC123"; the voucher code is
        // concatenated as is, without URL encoding.
        return getUserContentApiEndpoint() + "/voucher/" + LannelorApplication.APP_ID + "/redeem/" + voucherCode;
    }

    public static String getHighlightsEndpoint() {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/highlights";
    }

    /**
     * The guid overloads address a single highlight or bookmark under the same collection path.
     */
    public static String getHighlightsEndpoint(String guid) {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/highlights/" + guid;
    }

    public static String getBookmarksEndpoint() {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/bookmarks";
    }

    public static String getBookmarksEndpoint(String guid) {
        return getUserContentApiEndpoint() + "/applications/" + LannelorApplication.APP_ID + "/bookmarks/" + guid;
    }

    public static String getRenewAuthTokenEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_PROFILE) + "/RenewAuthToken";
    }

    public static String getRegisterDeviceEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_PROFILE) + "/RegisterDevice";
    }

    public static String getTrackingEndpoint() {
        return LannelorApplication.one().getApplicationContext().getString(R.string.API_ENDPOINT_PROFILE) + "/TrackEvents";

    }

    public static String getCategoriesEndpoint() {
        // Categories use a fixed query string on the assets endpoint, not the Uri builder.
        return getAssetsApiEndpoint() + "/index.php?format=json&action=listentities&entitytype=assetGroup";
    }

    /**
     * Writes the fixed keys into the caller's params map, changing that map and overwriting any
     * caller entries with the same names. Query order follows HashMap iteration. Start 20 and
     * limit 10 give start=20 and limit=10 among the parameters.
     */
    private static String getProductsEndpoint(@NonNull Integer startIndex, @NonNull Integer limit, @NonNull HashMap<String, String> params, @NonNull HashMap<String, String[]> filters) {
        Uri.Builder uri = Uri.parse(getAssetsApiEndpoint() + "/index.php").buildUpon();
        params.put("action", "listentities");
        params.put("entitytype", "contentproduct");
        params.put("retrieve_relationships", "1");
        params.put("includechildren", "1");
        params.put("start", startIndex.toString());
        params.put("limit", limit.toString());
        params.put("format", "json");

        applyParams(uri, params);
        applyFilters(uri, filters);

        return uri.toString();
    }

    /**
     * Passes empty maps, so this overload never adds relation filters.
     */
    public static String getProductsEndpoint(Integer startIndex, Integer limit) {
        return getProductsEndpoint(startIndex, limit, new HashMap<String, String>(), new HashMap<String, String[]>());
    }

    /**
     * appendQueryParameter URL-encodes each key and value.
     */
    private static void applyParams(Uri.Builder uri, HashMap<String, String> params) {
        for(Map.Entry<String, String> entry : params.entrySet()) {
            uri.appendQueryParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each filter value must have at least two elements, [0] the relation type and [1] its filter;
     * a shorter array throws ArrayIndexOutOfBoundsException. For example, {"tag": ["a","b"]} gives
     * relationtypes=tag:a; and relationfilters=tag:b;, trailing semicolons included. An empty map
     * adds neither parameter.
     */
    private static void applyFilters(Uri.Builder uri, HashMap<String, String[]> filters) {
        if(!filters.isEmpty()) {
            StringBuilder relationTypes = new StringBuilder();
            StringBuilder relationFilters = new StringBuilder();

            for (Map.Entry<String, String[]> entry : filters.entrySet()) {
                String key = entry.getKey();
                String[] value = entry.getValue();

                relationTypes.append(key).append(":").append(value[0]).append(";");
                relationFilters.append(key).append(":").append(value[1]).append(";");
            }

            uri.appendQueryParameter("relationtypes", relationTypes.toString());
            uri.appendQueryParameter("relationfilters", relationFilters.toString());
        }
    }

    //endregion

    //region Pulls
    @NonNull
    @WorkerThread
    public static List<Product> pullProducts (Context ctx, int start, int limit) throws Exception {
        // Passes limit as max, so further pages are fetched only while page * limit stays below
        // limit.
        return pullProducts(ctx, start, limit, limit);
    }

    @NonNull
    @WorkerThread
    public static List<Product> pullProducts (Context ctx, int start, int limit, int max) throws Exception
    {
        List<Product> products = new ArrayList<>();
        String url = getProductsEndpoint(start, limit);

        // Products are fetched without the Token and User-Agent headers.
        JsonResponse response = getWithJsonResponseWithoutSecurity(ctx, url);
        if(!response.getSuccess()) {
            // A failed call becomes a plain Exception carrying the response's error string.
            throw new Exception("Failed to call api. " + response.getErrorString());
        }

        PagedList<Product> pagedList = JsonMappingUtil.toProducts(response);
        products.addAll(pagedList.getItems());
        int page = pagedList.getPage();
        int total = pagedList.getTotal();
        // The next start index comes from the page number the server reports. For example, page 2
        // and limit 10 give next 20; with total 45 and max 100, a request at start 20 follows.
        int next = (page) * limit;

        // Fetch the following page while more items exist and the max has not been reached
        if(total > next && next < max) {
            // Each recursion adds one page after the current ones, which keeps the order. A
            // failure on a later page throws and discards the pages already collected.
            products.addAll(pullProducts(ctx, next, limit, max));
        }

        return products;
    }
    //endregion
}
