/*
 * Maps the app's content provider onto URIs and table rows. Each nested class covers one table: it
 * builds content URIs under a single authority, reads ids back out of those URIs by path position,
 * and converts between a domain object and a row. Reading starts from a Cursor already on a row
 * and goes through fromCursor into a new domain object. Writing goes through toValues into a
 * ContentValues for an insert or update. Most timestamps travel as epoch milliseconds, but product
 * publication and modification dates travel as text through the two shared, synchronized date
 * helpers.
 */
package za.co.lannelor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.GooglePrice;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.Tracking;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.util.LocaleUtil;

/**
 * Holds only static members and nested classes. Every URI built here starts from CONTENT_URI, so
 * changing that one field moves all of them together.
 */
public class LannelorContract {
    /**
     * The base URI has an authority but no path. Each builder's first appended word therefore
     * becomes path segment 0 and an appended id becomes segment 1, which is the segment the
     * get...Id helpers read.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://za.co.lannelor.getawaymagazine.provider");

    /**
     * Whether the caller identifies itself as the sync adapter.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        // TextUtils.equals accepts a missing parameter (null) and compares exactly, so only the
        // literal text true counts. For example, _is_sync_adapter=true gives true, while =TRUE, =1
        // or no parameter at all give false.
        return TextUtils.equals("true",
                uri.getQueryParameter("_is_sync_adapter"));
    }

    /**
     * Returns null for null, empty or unparseable input, so callers must allow a missing date.
     * Readers on several threads share the one date format, which is not thread-safe.
     */
    @Nullable
    private static synchronized Date stringToDate(final String dateString) {
        // Starts as null so that any path that does not reach a successful parse returns null.
        Date date = null;

        try {
            // The emptiness check keeps null and empty text away from the parser. A ParseException
            // from non-empty text is caught below and leaves date null.
            if (!TextUtils.isEmpty(dateString)) date = LocaleUtil.DATETIME_FORMAT_ISO8601.parse(dateString);
        } catch (ParseException e) {
            // unparseable dates are treated as missing
        }

        // Callers such as Products.fromCursor store this result directly, so their domain objects
        // must accept a null date.
        return date;
    }

    /**
     * This is the inverse of stringToDate and uses the same shared format, so text written here is
     * what stringToDate parses back. Both methods are static synchronized and so hold the same
     * class lock, which means a format call never overlaps a parse.
     */
    @Nullable
    private static synchronized String dateToString(final Date date) {
        String dateString = null;

        // A null date skips formatting and returns null, so the matching ContentValues entry is
        // stored as a null value.
        if (date != null) dateString = LocaleUtil.DATETIME_FORMAT_ISO8601.format(date);

        return dateString;
    }

    /**
     * Maps SnappBox rows under the snappbox path. createdDate travels as epoch milliseconds in
     * both directions.
     */
    public static class Snappboxes implements BaseColumns {
        public static Uri buildSnappboxUri() {
            return CONTENT_URI.buildUpon().appendPath("snappbox").build();
        }

        public static Uri buildSnappboxItemUri(final long id) {
            // Example: id 42 gives the path snappbox/42, whose segments are snappbox and 42.
            return CONTENT_URI.buildUpon().appendPath("snappbox").appendPath(String.valueOf(id)).build();
        }

        public static String getSnappboxId(Uri uri) {
            // Returns segment 1 as text, for example 42 for snappbox/42. On the one-segment
            // collection URI from buildSnappboxUri, get(1) throws IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }

        @NonNull
        public static SnappBox fromCursor(final Cursor cursor) {
            final SnappBox snappbox = new SnappBox();
            snappbox.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            snappbox.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
            snappbox.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            snappbox.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            // Reads the millisecond value that toValues writes with getTime(), so a round trip
            // gives an equal Date.
            snappbox.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("createdDate"))));

            return snappbox;
        }

        public static ContentValues toValues(final SnappBox snappbox) {
            // _id is left out, so these values never set the row id. getCreatedDate() must be
            // non-null, or getTime() throws NullPointerException.
            final ContentValues values = new ContentValues();
            values.put("identifier", snappbox.getIdentifier());
            values.put("address", snappbox.getAddress());
            values.put("status", snappbox.getStatus());
            values.put("createdDate", snappbox.getCreatedDate().getTime());
            return values;
        }
    }

    /**
     * Maps categories under the categories path and also builds item URIs under productcategory.
     */
    public static class Categories implements BaseColumns {

        /**
         * Every caller shares these same three instances, with ids 1, 2 and 3. Category has
         * setters, as fromCursor shows, so a change made to one of these instances is seen
         * everywhere it is used.
         */
        public static final Category CATEGORY_EBOOKS = new Category(1L, "Ebooks", "ebooks");
        public static final Category CATEGORY_LIBRARY = new Category(2L, "Library", "library");
        public static final Category CATEGORY_RESOURCES = new Category(3L, "Resources", "resources");

        public static Uri buildCategoryUri() {
            return CONTENT_URI.buildUpon().appendPath("categories").build();
        }

        public static Uri buildCategoryItemUri(long id) {
            return CONTENT_URI.buildUpon().appendPath("categories").appendPath(String.valueOf(id)).build();
        }

        public static Uri buildProductCategoryItemUri(long id) {
            // Uses the productcategory path instead of categories. The id is still segment 1, so
            // getCategoryId also reads it from these URIs, for example 5 from productcategory/5.
            return CONTENT_URI.buildUpon().appendPath("productcategory").appendPath(String.valueOf(id)).build();
        }

        public static String getCategoryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @NonNull
        public static Category fromCursor(final Cursor cursor) {
            final Category category = new Category();
            // _id is read into the object here, but toValues does not write it.
            category.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            category.setLabel(cursor.getString(cursor.getColumnIndex("label")));
            category.setName(cursor.getString(cursor.getColumnIndex("name")));

            return category;
        }

        public static ContentValues toValues(final Category category) {
            // Writes only label and name; the id is not part of the values.
            final ContentValues values = new ContentValues();
            values.put("label", category.getLabel());
            values.put("name", category.getName());
            return values;
        }
    }

    /**
     * Maps tracking rows for reading only, since this class has no toValues. The item URI builder
     * and the id reader are package-private.
     */
    public static class Trackings implements BaseColumns {
        public static Uri buildTrackingUri() {
            return CONTENT_URI.buildUpon().appendPath("tracking").build();
        }

        /**
         * Example: id 3 gives tracking/3, and getTrackingId reads 3 back from segment 1.
         */
        static Uri buildTrackingItemUri(final long id) {
            return CONTENT_URI.buildUpon().appendPath("tracking").appendPath(String.valueOf(id)).build();
        }

        static String getTrackingId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @NonNull
        public static Tracking fromCursor(final Cursor cursor) {
            final Tracking tracking = new Tracking();
            tracking.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            tracking.setUserId(cursor.getLong(cursor.getColumnIndex("_user_id")));
            tracking.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            // createdDate is read as epoch milliseconds.
            tracking.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("createdDate"))));
            tracking.setName(cursor.getString(cursor.getColumnIndex("name")));
            tracking.setData(cursor.getString(cursor.getColumnIndex("data")));
            return tracking;
        }
    }

    /**
     * A bookmark row carries two user columns: _user_id, an int set as ownerId, and USER_ID, text
     * set as userId. It also has two identifiers: _id, the row id, and ID, a text guid.
     */
    public static class Bookmarks implements BaseColumns {
        public static Uri buildBookmarksUri() {
            return CONTENT_URI.buildUpon().appendPath("bookmarks").build();
        }

        public static Uri buildBookmarksItemUri(final long id) {
            return CONTENT_URI.buildUpon().appendPath("bookmarks").appendPath(String.valueOf(id)).build();
        }

        static String getBookmarksId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @NonNull
        public static Bookmark fromCursor(final Cursor cursor) {
            // Reads the bookmark's own fields plus label and location_id, which hold the text id
            // of the linked location.
            final Bookmark bookmark = new Bookmark();
            bookmark.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            bookmark.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            bookmark.setGuid(cursor.getString(cursor.getColumnIndex("ID")));
            bookmark.setOwnerId(cursor.getInt(cursor.getColumnIndex("_user_id")));
            bookmark.setPosition(cursor.getString(cursor.getColumnIndex("position")));
            bookmark.setPage(cursor.getInt(cursor.getColumnIndex("PAGE")));
            bookmark.setChapter(cursor.getString(cursor.getColumnIndex("CHAPTER")));
            bookmark.setFile(cursor.getString(cursor.getColumnIndex("FILE")));
            bookmark.setAssetId(cursor.getString(cursor.getColumnIndex("ASSET_ID")));
            bookmark.setUserId(cursor.getString(cursor.getColumnIndex("USER_ID")));
            bookmark.setVersion(cursor.getLong(cursor.getColumnIndex("VERSION")));
            // modified and deleted are stored as 1 or 0. Only 1 reads as true, so any other stored
            // number reads as false.
            bookmark.setModified(cursor.getInt(cursor.getColumnIndex("modified")) == 1);
            bookmark.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
            // Both dates are read as epoch milliseconds, the form toValues writes.
            bookmark.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE"))));
            bookmark.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndex("UPDATED_DATE"))));
            bookmark.setLabel(cursor.getString(cursor.getColumnIndex("label")));
            bookmark.setLocationId(cursor.getString(cursor.getColumnIndex("location_id")));

            return bookmark;
        }

        public static ContentValues toValues(final Bookmark bookmark) {
            // Writes every column fromCursor reads except _id. Both booleans become 1 or 0, and
            // both dates must be non-null because getTime() is called on them.
            final ContentValues values = new ContentValues();
            values.put("_user_id", bookmark.getOwnerId());
            values.put("_updated", bookmark.getUpdated());
            values.put("ID", bookmark.getGuid());
            values.put("label", bookmark.getLabel());
            values.put("location_id", bookmark.getLocationId());
            values.put("ASSET_ID", bookmark.getAssetId());
            values.put("USER_ID", bookmark.getUserId());
            values.put("PAGE", bookmark.getPage());
            values.put("VERSION", bookmark.getVersion());
            values.put("FILE", bookmark.getFile());
            values.put("CHAPTER", bookmark.getChapter());
            values.put("deleted", bookmark.isDeleted() ? 1 : 0);
            values.put("modified", bookmark.isModified() ? 1 : 0);
            values.put("position", bookmark.getPosition());
            values.put("CREATED_DATE", bookmark.getCreatedDate().getTime());
            values.put("UPDATED_DATE", bookmark.getUpdatedDate().getTime());
            return values;
        }
    }

    /**
     * A location row keeps the row id in _id and a text guid in id. The text fields, position,
     * page, chapter, cfi, file and the start and end ints are copied one to one.
     */
    public static class Locations implements BaseColumns {
        public static Uri buildLocationUri() {
            return CONTENT_URI.buildUpon().appendPath("locations").build();
        }

        public static Uri buildLocationItemUri(final long id) {
            return CONTENT_URI.buildUpon().appendPath("locations").appendPath(String.valueOf(id)).build();
        }

        static String getLocationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @NonNull
        public static Location fromCursor(final Cursor cursor) {
            final Location location = new Location();
            // _id and the guid in id are separate columns, read with getLong and getString.
            location.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            location.setGuid(cursor.getString(cursor.getColumnIndex("id")));
            location.setText(cursor.getString(cursor.getColumnIndex("text")));
            location.setPreText(cursor.getString(cursor.getColumnIndex("preText")));
            location.setPostText(cursor.getString(cursor.getColumnIndex("postText")));
            location.setPosition(cursor.getString(cursor.getColumnIndex("position")));
            location.setPage(cursor.getInt(cursor.getColumnIndex("page")));
            location.setChapter(cursor.getString(cursor.getColumnIndex("chapter")));
            location.setCfi(cursor.getString(cursor.getColumnIndex("cfi")));
            location.setFile(cursor.getString(cursor.getColumnIndex("file")));
            location.setStart(cursor.getInt(cursor.getColumnIndex("start")));
            location.setEnd(cursor.getInt(cursor.getColumnIndex("end")));

            return location;
        }

        public static ContentValues toValues(final Location location) {
            // Writes _updated plus every column fromCursor reads except _id.
            final ContentValues values = new ContentValues();
            values.put("_updated", location.getUpdated());
            values.put("id", location.getGuid());
            values.put("text", location.getText());
            values.put("preText", location.getPreText());
            values.put("postText", location.getPostText());
            values.put("position", location.getPosition());
            values.put("page", location.getPage());
            values.put("chapter", location.getChapter());
            values.put("cfi", location.getCfi());
            values.put("file", location.getFile());
            values.put("start", location.getStart());
            values.put("end", location.getEnd());
            return values;
        }
    }

    /**
     * Maps notes. A note row carries a text guid, content, the text id of a highlight, a text user
     * id and an int version.
     */
    public static class Notes implements BaseColumns {
        public static Uri buildNoteUri() {
            return CONTENT_URI.buildUpon().appendPath("notes").build();
        }

        public static Uri buildNoteItemUri(final long id) {
            return CONTENT_URI.buildUpon().appendPath("notes").appendPath(String.valueOf(id)).build();
        }

        static String getNoteId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads path segment 2, so the URI needs at least three path segments. On a two-segment
         * URI such as buildNoteItemUri's, get(2) throws IndexOutOfBoundsException.
         */
        static String getHighlightId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        @NonNull
        public static Note fromCursor(final Cursor cursor) {
            final Note note = new Note();
            // Both dates below are epoch milliseconds. version is read with getInt here, while
            // Highlights reads its version with getLong.
            note.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            note.setGuid(cursor.getString(cursor.getColumnIndex("id")));
            note.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            note.setContent(cursor.getString(cursor.getColumnIndex("content")));
            note.setHighlightId(cursor.getString(cursor.getColumnIndex("highlight_id")));
            note.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            note.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            note.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("createdDate"))));
            note.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndex("updatedDate"))));
            return note;
        }

        public static ContentValues toValues(final Note note) {
            // _id is left out. createdDate and updatedDate must both be non-null.
            final ContentValues values = new ContentValues();
            values.put("_updated", note.getUpdated());
            values.put("id", note.getGuid());
            values.put("content", note.getContent());
            values.put("highlight_id", note.getHighlightId());
            values.put("user_id", note.getUserId());
            values.put("version", note.getVersion());
            values.put("createdDate", note.getCreatedDate().getTime());
            values.put("updatedDate", note.getUpdatedDate().getTime());
            return values;
        }
    }

    /**
     * Maps highlights. The columns match bookmarks in shape: an int owner in _user_id, a text
     * user_id, a text guid in id, the text asset_id and location_id, and 1 or 0 flags.
     */
    public static class Highlights implements BaseColumns {
        public static Uri buildHighlightUri() {
            return CONTENT_URI.buildUpon().appendPath("highlights").build();
        }

        public static Uri buildHighlightItemUri(final long id) {
            return CONTENT_URI.buildUpon().appendPath("highlights").appendPath(String.valueOf(id)).build();
        }

        public static Uri buildHighlightLocationUri() {
            // Builds a fixed two-segment path with no id.
            return CONTENT_URI.buildUpon().appendPath("highlights").appendPath("locations").build();
        }

        static String getHighlightId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        static String getHighlightLocationId(Uri uri) {
            // Reads the same segment 1 as getHighlightId.
            return uri.getPathSegments().get(1);
        }

        @NonNull
        public static Highlight fromCursor(final Cursor cursor) {
            final Highlight highlight = new Highlight();
            highlight.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            highlight.setOwnerId(cursor.getInt(cursor.getColumnIndex("_user_id")));
            highlight.setGuid(cursor.getString(cursor.getColumnIndex("id")));
            highlight.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            highlight.setColor(cursor.getString(cursor.getColumnIndex("color")));
            highlight.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            highlight.setAssetId(cursor.getString(cursor.getColumnIndex("asset_id")));
            highlight.setLocationId(cursor.getString(cursor.getColumnIndex("location_id")));
            highlight.setVersion(cursor.getLong(cursor.getColumnIndex("version")));
            // deleted and modified read as true only when the stored value is 1.
            highlight.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
            highlight.setModified(cursor.getInt(cursor.getColumnIndex("modified")) == 1);
            highlight.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("createdDate"))));
            highlight.setUpdatedDate(new Date(cursor.getLong(cursor.getColumnIndex("updatedDate"))));
            return highlight;
        }

        public static ContentValues toValues(final Highlight highlight) {
            // Writes every column fromCursor reads except _id. Both flags become 1 or 0, and both
            // dates must be non-null.
            final ContentValues values = new ContentValues();
            values.put("_user_id", highlight.getOwnerId());
            values.put("_updated", highlight.getUpdated());
            values.put("id", highlight.getGuid());
            values.put("color", highlight.getColor());
            values.put("user_id", highlight.getUserId());
            values.put("asset_id", highlight.getAssetId());
            values.put("location_id", highlight.getLocationId());
            values.put("version", highlight.getVersion());
            values.put("deleted", highlight.isDeleted() ? 1 : 0);
            values.put("modified", highlight.isModified() ? 1 : 0);
            values.put("createdDate", highlight.getCreatedDate().getTime());
            values.put("updatedDate", highlight.getUpdatedDate().getTime());
            return values;
        }
    }

    /**
     * Per-user product state: the owning user, product id and name, and last_position stored as
     * text.
     */
    public static class ProductsUserMetaData implements BaseColumns {
        public static Uri buildUserProductsMetaUri() {
            return CONTENT_URI.buildUpon().appendPath("userproductmeta").build();
        }

        public static Uri buildUserProductsMetaItemUri(final long id) {
            // LannelorContract.CONTENT_URI is the same field as the bare CONTENT_URI used
            // elsewhere in this file.
            return LannelorContract.CONTENT_URI.buildUpon().appendPath("userproductmeta").appendPath(String.valueOf(id)).build();
        }

        public static String getUserProductsMetaId(Uri uri) {
            // Example: buildUserProductsMetaItemUri(9) gives userproductmeta/9, and this returns
            // 9.
            return uri.getPathSegments().get(1);
        }

        @NonNull
        public static UserProductMeta fromCursor(final Cursor cursor) {
            final UserProductMeta userProductMeta = new UserProductMeta();
            // productId and userId are read as ints, _id and _updated as longs.
            userProductMeta.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            userProductMeta.setUserId(cursor.getInt(cursor.getColumnIndex("_user_id")));
            userProductMeta.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            userProductMeta.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
            userProductMeta.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
            userProductMeta.setLastPosition(cursor.getString(cursor.getColumnIndex("last_position")));

            return userProductMeta;
        }

        public static ContentValues toValues(final UserProductMeta userProductMeta) {
            // Writes every column fromCursor reads except _id.
            final ContentValues values = new ContentValues();
            values.put("_user_id", userProductMeta.getUserId());
            values.put("_updated", userProductMeta.getUpdated());
            values.put("product_id", userProductMeta.getProductId());
            values.put("product_name", userProductMeta.getProductName());
            values.put("last_position", userProductMeta.getLastPosition());
            return values;
        }
    }

    /**
     * Read-only mapping of stored prices; there is no toValues here.
     */
    public static class GoogleProducts implements BaseColumns {
        public static Uri buildGoogleProductsUri() {
            return LannelorContract.CONTENT_URI.buildUpon().appendPath("googleproduct").build();
        }

        public static Uri buildGoogleProductsItemUri(final long id) {
            return LannelorContract.CONTENT_URI.buildUpon().appendPath
                    ("googleproduct").appendPath(String.valueOf(id)).build();
        }

        static String getGoogleProductId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static GooglePrice fromCursor(final Cursor data) {
            // Passes the row id, the PRICE_VALUE number read as a double, the price text and the
            // currency to the constructor, in that order.
            return new GooglePrice(
                    data.getLong(data.getColumnIndex("_id")),
                    data.getDouble(data.getColumnIndex("PRICE_VALUE")),
                    data.getString(data.getColumnIndex("PRICE_TEXT")),
                    data.getString(data.getColumnIndex("CURRENCY")));
        }
    }

    /**
     * Maps licence key rows: user, entity, key text and an expiry in epoch milliseconds.
     */
    public static class LicenceKeys implements BaseColumns {
        public static Uri buildLicenceKeysUri() {
            return LannelorContract.CONTENT_URI.buildUpon().appendPath("licencekey").build();
        }

        static Uri buildLicenceKeysItemUri(final long id) {
            return LannelorContract.CONTENT_URI.buildUpon().appendPath
                    ("licencekey").appendPath(String.valueOf(id)).build();
        }

        static String getLicenceKeyId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static LicenceKey fromCursor(final Cursor cursor) {
            final LicenceKey licenceKey = new LicenceKey();
            // _id is read with getInt here, unlike most classes in this file, which use getLong.
            licenceKey.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            licenceKey.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
            licenceKey.setEntityId(cursor.getInt(cursor.getColumnIndex("ENTITY_ID")));
            licenceKey.setLicenceKey(cursor.getString(cursor.getColumnIndex("LICENCE_KEY")));
            // EXPIRES is read as epoch milliseconds, the form toValues writes.
            licenceKey.setExpires(new Date(cursor.getLong(cursor.getColumnIndex("EXPIRES"))));

            return licenceKey;
        }

        public static ContentValues toValues(final LicenceKey licenceKey) {
            // getExpires() must be non-null, or getTime() throws NullPointerException.
            final ContentValues values = new ContentValues();
            values.put("USER_ID", licenceKey.getUserId());
            values.put("ENTITY_ID", licenceKey.getEntityId());
            values.put("LICENCE_KEY", licenceKey.getLicenceKey());
            values.put("EXPIRES", licenceKey.getExpires().getTime());
            return values;
        }
    }

    /**
     * The user is identified by USER_ID, which both toValues and fromCursor handle. _id is not
     * used in either direction.
     */
    public static class Users implements BaseColumns {
        public static Uri buildUsersUri() {
            return CONTENT_URI.buildUpon().appendPath("user").build();
        }

        /**
         * Package-private, unlike buildUsersUri. Example: id 12 gives user/12, and getUserId reads
         * 12 from segment 1.
         */
        static Uri buildUserUri(final long id) {
            return CONTENT_URI.buildUpon().appendPath("user").appendPath(String.valueOf(id)).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static AuthCredentials fromCursor(final Cursor cursor) {
            final AuthCredentials authCredentials = new AuthCredentials();
            authCredentials.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
            authCredentials.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
            authCredentials.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
            authCredentials.setFirstName(cursor.getString(cursor.getColumnIndex("FIRST_NAME")));
            authCredentials.setLastName(cursor.getString(cursor.getColumnIndex("LAST_NAME")));
            // DATE_CREATED is epoch milliseconds.
            authCredentials.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndex("DATE_CREATED"))));

            return authCredentials;
        }

        public static ContentValues toValues(final AuthCredentials authCredentials) {
            // getDateCreated() must be non-null.
            final ContentValues values = new ContentValues();
            values.put("USER_ID", authCredentials.getUserId());
            values.put("FIRST_NAME", authCredentials.getFirstName());
            values.put("LAST_NAME", authCredentials.getLastName());
            values.put("USERNAME", authCredentials.getUsername());
            values.put("EMAIL", authCredentials.getEmail());
            values.put("DATE_CREATED", authCredentials.getDateCreated().getTime());
            return values;
        }
    }

    /**
     * Maps entitlement rows: a user, a product name, an entity id and a creation date.
     */
    public static class Entitlements implements BaseColumns {
        public static Uri buildEntitlementsUri() {
            return LannelorContract.CONTENT_URI.buildUpon().appendPath("entitlements").build();
        }

        public static Uri buildEntitlementUri(final long entitlementId) {
            return LannelorContract.CONTENT_URI.buildUpon().appendPath("entitlements").appendPath(String.valueOf(entitlementId)).build();
        }

        public static String getEntitlementId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads _id, _updated and ENTITY_ID as longs and USER_ID as an int. DATE_CREATED is read
         * as epoch milliseconds.
         */
        public static Entitlement fromCursor(final Cursor cursor) {
            final Entitlement entitlement = new Entitlement();
            entitlement.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            entitlement.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            entitlement.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
            entitlement.setProductName(cursor.getString(cursor.getColumnIndex("PRODUCT_NAME")));
            entitlement.setEntityId(cursor.getLong(cursor.getColumnIndex("ENTITY_ID")));
            entitlement.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndex("DATE_CREATED"))));

            return entitlement;
        }

        public static ContentValues toValues(final Entitlement entitlement) {
            // _id is left out, and getDateCreated() must be non-null.
            final ContentValues values = new ContentValues();
            values.put("_updated", entitlement.getUpdated());
            values.put("USER_ID", entitlement.getUserId());
            values.put("PRODUCT_NAME", entitlement.getProductName());
            values.put("ENTITY_ID", entitlement.getEntityId());
            values.put("DATE_CREATED", entitlement.getDateCreated().getTime());
            return values;
        }
    }

    /**
     * These URIs are keyed by user id instead of row id. buildChecksumUri appends the int user id,
     * and getUserId reads it back as text from segment 1.
     */
    public static class ApplicationCheckSums implements BaseColumns {
        public static Uri buildChecksumsUri() {
            return CONTENT_URI.buildUpon().appendPath("checksums").build();
        }

        public static Uri buildChecksumUri(final int userId) {
            return CONTENT_URI.buildUpon().appendPath("checksums").appendPath(String.valueOf(userId)).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Copies USER_ID, _updated and the fifteen text columns CHECK_1 to CHECK_15, each to its
         * numbered setter. _id is not read.
         */
        public static ApplicationChecksum fromCursor(final Cursor cursor) {
            final ApplicationChecksum checksums = new ApplicationChecksum();
            checksums.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
            checksums.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            checksums.setCheck1(cursor.getString(cursor.getColumnIndex("CHECK_1")));
            checksums.setCheck2(cursor.getString(cursor.getColumnIndex("CHECK_2")));
            checksums.setCheck3(cursor.getString(cursor.getColumnIndex("CHECK_3")));
            checksums.setCheck4(cursor.getString(cursor.getColumnIndex("CHECK_4")));
            checksums.setCheck5(cursor.getString(cursor.getColumnIndex("CHECK_5")));
            checksums.setCheck6(cursor.getString(cursor.getColumnIndex("CHECK_6")));
            checksums.setCheck7(cursor.getString(cursor.getColumnIndex("CHECK_7")));
            checksums.setCheck8(cursor.getString(cursor.getColumnIndex("CHECK_8")));
            checksums.setCheck9(cursor.getString(cursor.getColumnIndex("CHECK_9")));
            checksums.setCheck10(cursor.getString(cursor.getColumnIndex("CHECK_10")));
            checksums.setCheck11(cursor.getString(cursor.getColumnIndex("CHECK_11")));
            checksums.setCheck12(cursor.getString(cursor.getColumnIndex("CHECK_12")));
            checksums.setCheck13(cursor.getString(cursor.getColumnIndex("CHECK_13")));
            checksums.setCheck14(cursor.getString(cursor.getColumnIndex("CHECK_14")));
            checksums.setCheck15(cursor.getString(cursor.getColumnIndex("CHECK_15")));

            return checksums;
        }

        public static ContentValues toValues(final ApplicationChecksum checksums) {
            // Writes the same seventeen columns that fromCursor reads, one getter per column, so a
            // row written here reads back field for field.
            final ContentValues values = new ContentValues();
            values.put("USER_ID", checksums.getUserId());
            values.put("_updated", checksums.getUpdated());
            values.put("CHECK_1", checksums.getCheck1());
            values.put("CHECK_2", checksums.getCheck2());
            values.put("CHECK_3", checksums.getCheck3());
            values.put("CHECK_4", checksums.getCheck4());
            values.put("CHECK_5", checksums.getCheck5());
            values.put("CHECK_6", checksums.getCheck6());
            values.put("CHECK_7", checksums.getCheck7());
            values.put("CHECK_8", checksums.getCheck8());
            values.put("CHECK_9", checksums.getCheck9());
            values.put("CHECK_10", checksums.getCheck10());
            values.put("CHECK_11", checksums.getCheck11());
            values.put("CHECK_12", checksums.getCheck12());
            values.put("CHECK_13", checksums.getCheck13());
            values.put("CHECK_14", checksums.getCheck14());
            values.put("CHECK_15", checksums.getCheck15());
            return values;
        }
    }

    /**
     * Library entries live under the product root. Their second segment is the word userlibrary
     * where a product item URI has an id there.
     */
    public static class UserLibraryItems implements BaseColumns {
        public static Uri buildUserLibraryItemsUri() {
            return LannelorContract.CONTENT_URI.buildUpon()
                    .appendPath("product").appendPath("userlibrary").build();
        }

        public static Uri buildUserLibraryItemUri(final long id) {
            // Example: id 7 gives product/7/userlibrary. getUserLibraryItemId then returns 7 from
            // segment 1.
            return LannelorContract.CONTENT_URI.buildUpon()
                    .appendPath("product").appendPath(String.valueOf(id)).appendPath("userlibrary").build();
        }

        public static String getUserLibraryItemId(Uri uri) {
            // On the collection URI product/userlibrary, segment 1 is the word userlibrary, not an
            // id.
            return uri.getPathSegments().get(1);
        }

        public static UserLibraryItem fromCursor(final Cursor cursor) {
            UserLibraryItem item = new UserLibraryItem();
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            item.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
            item.setProductId(cursor.getLong(cursor.getColumnIndex("PRODUCT_ID")));
            item.setEntityId(cursor.getInt(cursor.getColumnIndex("ENTITY_ID")));
            item.setLabel(cursor.getString(cursor.getColumnIndex("LABEL")));
            item.setFilePath(cursor.getString(cursor.getColumnIndex("FILE_PATH")));
            item.setStoredImage(cursor.getString(cursor.getColumnIndex("STORED_IMAGE")));
            item.setImageUrl(cursor.getString(cursor.getColumnIndex("PRODUCT_IMAGE_URL")));
            item.setDownloadUrl(cursor.getString(cursor.getColumnIndex("PRODUCT_DOWNLOAD_URL")));
            item.setDownloadSize(cursor.getInt(cursor.getColumnIndex("DOWNLOAD_SIZE")));
            item.setDownloadId(cursor.getLong(cursor.getColumnIndex("DOWNLOAD_ID")));
            item.setEntitlementId(cursor.getInt(cursor.getColumnIndex("ENTITLEMENT_ID")));
            // STATUS is stored as enum text. valueOf throws IllegalArgumentException for an
            // unknown name and NullPointerException for a null column value, so every row needs a
            // valid status.
            item.setStatus(UserLibraryItem.STATUS.valueOf(cursor.getString(cursor.getColumnIndex("STATUS"))));
            item.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndex("DATE_CREATED"))));
            // ENCRYPTED reads as true only when the stored value is 1.
            item.setEncrypted(cursor.getInt(cursor.getColumnIndex("ENCRYPTED")) == 1);
            item.setPackageName(cursor.getString(cursor.getColumnIndex("PACKAGE_NAME")));
            item.setPackageVersionCode(cursor.getInt(cursor.getColumnIndex("PACKAGE_VERSION_CODE")));
            item.setPackageVersionName(cursor.getString(cursor.getColumnIndex("PACKAGE_VERSION_NAME")));
            item.setDownloadBytes(cursor.getLong(cursor.getColumnIndex("DOWNLOAD_BYTES")));
            item.setDownloadTotalBytes(cursor.getLong(cursor.getColumnIndex("DOWNLOAD_TOTAL_BYTES")));
            // DOCUMENT_TYPE follows the same valueOf rule as STATUS, so a null or unknown value
            // throws here.
            item.setDocumentType(Product.DOCUMENT_TYPE.valueOf(cursor.getString(cursor.getColumnIndex("DOCUMENT_TYPE"))));

            return item;
        }

        public static ContentValues toValues(final UserLibraryItem item) {
            // Each enum is written with toString and read back with valueOf, so the round trip
            // works only while toString returns the constant's name. The status, the document type
            // and the creation date must all be non-null.
            final ContentValues v = new ContentValues();
            v.put("_updated", item.getUpdated());
            v.put("USER_ID", item.getUserId());
            v.put("PRODUCT_ID", item.getProductId());
            v.put("ENTITY_ID", item.getEntityId());
            v.put("LABEL", item.getLabel());
            v.put("FILE_PATH", item.getFilePath());
            v.put("PRODUCT_IMAGE_URL", item.getImageUrl());
            v.put("STORED_IMAGE", item.getStoredImage());
            v.put("PRODUCT_DOWNLOAD_URL", item.getDownloadUrl());
            v.put("DOWNLOAD_SIZE", item.getDownloadSize());
            v.put("DOWNLOAD_ID", item.getDownloadId());
            v.put("ENTITLEMENT_ID", item.getEntitlementId());
            v.put("STATUS", item.getStatus().toString());
            v.put("DATE_CREATED", item.getDateCreated().getTime());
            v.put("ENCRYPTED", item.isEncrypted() ? 1 : 0);
            v.put("PACKAGE_NAME", item.getPackageName());
            v.put("PACKAGE_VERSION_CODE", item.getPackageVersionCode());
            v.put("PACKAGE_VERSION_NAME", item.getPackageVersionName());
            v.put("DOWNLOAD_BYTES", item.getDownloadBytes());
            v.put("DOWNLOAD_TOTAL_BYTES", item.getDownloadTotalBytes());
            v.put("DOCUMENT_TYPE", item.getDocumentType().toString());

            return v;
        }
    }

    /**
     * Maps product rows and builds the product URIs: the collection, a single item, library
     * variants and three fixed listing views.
     */
    public static class Products implements BaseColumns {
        public static Uri buildProductsUri() {
            return CONTENT_URI.buildUpon().appendPath("product").build();
        }

        public static Uri buildProductUri(long productId) {
            return CONTENT_URI.buildUpon()
                    .appendPath("product")
                    .appendPath(String.valueOf(productId))
                    .build();
        }

        public static String getProductId(Uri uri) {
            // Segment 1 is the id for product/{id} and product/{id}/library, but it is a fixed
            // word for product/library and for the listing URIs.
            return uri.getPathSegments().get(1);
        }

        /**
         * product/library and product/{id}/library mirror the userlibrary paths under the same
         * product root.
         */
        public static Uri buildLibraryProductsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("product")
                    .appendPath("library")
                    .build();
        }

        public static Uri buildLibraryProductUri(long productId) {
            return CONTENT_URI.buildUpon()
                    .appendPath("product")
                    .appendPath(String.valueOf(productId))
                    .appendPath("library")
                    .build();
        }

        /**
         * The three listing URIs differ only in a fixed word after product: my_reading,
         * my_entitled or my_library. None carries an id, so getProductId on them returns that
         * word.
         */
        public static Uri buildListingReadingProductsUri() {
            return LannelorContract.CONTENT_URI.buildUpon()
                    .appendPath("product")
                    .appendPath("my_reading")
                    .build();
        }

        public static Uri buildListingEntitledProductsUri() {
            return LannelorContract.CONTENT_URI.buildUpon()
                    .appendPath("product")
                    .appendPath("my_entitled")
                    .build();
        }

        public static Uri buildListingStoreProductsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath("product")
                    .appendPath("my_library")
                    .build();
        }

        @NonNull
        public static Product fromCursor(Cursor cursor) {
            final Product product = new Product();
            product.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            product.setUpdated(cursor.getLong(cursor.getColumnIndex("_updated")));
            product.setEntityId(cursor.getInt(cursor.getColumnIndex("entity_id")));
            product.setName(cursor.getString(cursor.getColumnIndex("product_name")));
            // The product's label comes from the title column and its name from product_name.
            product.setLabel(cursor.getString(cursor.getColumnIndex("title")));
            product.setReferenceCode(cursor.getString(cursor.getColumnIndex("reference_code")));
            product.setProductDescription(cursor.getString(cursor.getColumnIndex("description")));
            product.setProductDownloadStatus(cursor.getInt(cursor.getColumnIndex("download_status")));
            product.setProductHash(cursor.getString(cursor.getColumnIndex("download_hash")));
            product.setProductDownloadSize(cursor.getInt(cursor.getColumnIndex("download_size")));
            product.setStoredImage(cursor.getString(cursor.getColumnIndex("stored_image")));
            product.setProductImageURL(cursor.getString(cursor.getColumnIndex("product_image_url")));
            product.setProductDownloadURL(cursor.getString(cursor.getColumnIndex("product_download_url")));
            product.setAssetType(cursor.getString(cursor.getColumnIndex("asset_type")));
            product.setMagazineType(cursor.getString(cursor.getColumnIndex("magazine_type")));
            // document_type must hold a valid constant name, because valueOf throws on a null or
            // unknown value.
            product.setDocumentType(Product.DOCUMENT_TYPE.valueOf(cursor.getString(cursor.getColumnIndex("document_type"))));
            // The flag is stored as 1 or 0; only 1 reads as true.
            product.setDoublePageModeOnFirstPage(cursor.getInt(cursor.getColumnIndex("double_page_mode_on_first_page")) == 1);
            // paid_product is true only when the stored value is 1.
            product.setPaidProduct(cursor.getInt(cursor.getColumnIndex("paid_product")) == 1);
            product.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
            product.setAuthors(cursor.getString(cursor.getColumnIndex("authors")));
            product.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
            product.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
            product.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
            product.setPrintLength(cursor.getString(cursor.getColumnIndex("print_length")));
            product.setCategory(cursor.getString(cursor.getColumnIndex("category")));
            // Unlike the millisecond dates elsewhere, these two are stored as formatted text and
            // parsed back. A missing value gives a null Date instead of a date at the epoch.
            product.setPublicationDate(LannelorContract.stringToDate(cursor.getString(cursor.getColumnIndex("publication_date"))));
            product.setLastModified(LannelorContract.stringToDate(cursor.getString(cursor.getColumnIndex("last_modified"))));
            product.setIapId(cursor.getString(cursor.getColumnIndex("iap_id")));

            return product;
        }

        public static ContentValues toValues(final Product product) {
            // The two flags are put as Boolean values. Android's SQLite layer binds true as 1 and
            // false as 0, which matches the == 1 test in fromCursor.
            final ContentValues values = new ContentValues();
            values.put("_updated", product.getUpdated());
            values.put("entity_id", product.getEntityId());
            values.put("product_name", product.getName());
            values.put("title", product.getLabel());
            values.put("reference_code", product.getReferenceCode());
            values.put("description", product.getProductDescription());
            values.put("download_status", product.getProductDownloadStatus());
            values.put("download_hash", product.getProductHash());
            values.put("download_size", product.getProductDownloadSize());
            values.put("stored_image", product.getStoredImage());
            values.put("product_image_url", product.getProductImageURL());
            values.put("product_download_url", product.getProductDownloadURL());
            // getDocumentType() must be non-null, and its toString result is what fromCursor
            // passes to valueOf.
            values.put("document_type", product.getDocumentType().toString());
            values.put("asset_type", product.getAssetType());
            values.put("magazine_type", product.getMagazineType());
            values.put("paid_product", product.isPaidProduct());
            values.put("price", product.getPrice());
            values.put("double_page_mode_on_first_page", product.isDoublePageModeOnFirstPage());
            values.put("authors", product.getAuthors());
            values.put("publisher", product.getPublisher());
            values.put("language", product.getLanguage());
            values.put("edition", product.getEdition());
            values.put("print_length", product.getPrintLength());
            values.put("category", product.getCategory());
            // A null date passes through dateToString as null, so the column is written as null.
            values.put("publication_date", LannelorContract.dateToString(product.getPublicationDate()));
            values.put("last_modified", LannelorContract.dateToString(product.getLastModified()));
            values.put("iap_id", product.getIapId());

            return values;
        }

        /**
         * Returns an SQL ORDER BY clause chosen by the app-wide reader type. NEWSTAND sorts the
         * newest publication first; every other type sorts by title from A to Z.
         */
        public static String getDefaultLibrarySortOrder() {
            String sortOrder;

            switch (LannelorApplication.READER_TYPE) {
                case NEWSTAND:
                    // datetime() turns the stored date text into a comparable value, so the text
                    // written by dateToString must be a form SQLite's date functions accept. A
                    // null or unreadable date gives null, which SQLite places last in DESC order.
                    sortOrder = "datetime(products.publication_date) DESC";
                    break;

                default:
                    // title holds the product label. The columns are qualified with the products
                    // table name, so the clause fits only a query that names that table products.
                    sortOrder = "products.title ASC";
                    break;
            }

            return sortOrder;
        }
    }
}
