/*
 * Converts between Gson JSON trees and the app's domain objects. It reads a paged product listing,
 * mapping each entity field by field and matching entries in its properties array by name. It also
 * reads a location object and builds outgoing JSON for highlights and bookmarks, together with
 * their notes, asset and location. The public builders delegate to private per-type toJsonObject
 * overloads, and toLocation reads the same keys that the location builder writes. The class keeps
 * no fields of its own; dates pass through formatters from LocaleUtil.
 */
package za.co.lannelor.util;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import timber.log.Timber;

import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.PagedList;
import za.co.lannelor.domain.Product;

public class JsonMappingUtil {

    /**
     * Returns a paged list of <code>Product</code> for the given
     * <code>JsonResponse</code>. The valid <code>jsonResponse</code> object
     * will contain the array of products in the entities array.  If the
     * response holds no JSON object, an empty list is returned. Products that
     * fail to parse are skipped.
     * @param jsonResponse the JSON response object.
     * @return a paged list of products or an empty list if no data was returned.
     */
    @NonNull
    @WorkerThread
    public static PagedList<Product> toProducts(JsonResponse jsonResponse) {
        // The list starts empty, so a null response, or a response whose entities all fail, still
        // yields a non-null paged list; limit, total and page are set only when a JSON object is
        // present.
        ArrayList<Product> products = new ArrayList<>();
        PagedList<Product> pagedList = new PagedList<>();
        JsonObject jsonObject = jsonResponse.getJsonObject();

        if (jsonObject != null) {
            // These three reads and the entities lookup sit outside the per-entity try block, so a
            // missing paging field or entities array is not caught here and reaches the caller.
            pagedList.setLimit(jsonObject.get("maxlistcount").getAsInt());
            pagedList.setTotal(jsonObject.get("totalresultcount").getAsInt());
            pagedList.setPage(jsonObject.get("pageindex").getAsInt());

            JsonArray jsonArray = jsonObject.getAsJsonArray("entities");

            for (JsonElement jsonElement : jsonArray) {
                try {
                    // Any failure in one entity, such as a non-numeric id, a missing field or an
                    // array element that is not an object, is caught below; only that product is
                    // dropped and the loop goes on to the next element.
                    Product product = toProduct(jsonElement.getAsJsonObject());
                    // Each product is stamped with the current time in milliseconds since the
                    // epoch, taken afresh for every entity as it is mapped.
                    product.setUpdated(new Date().getTime());
                    products.add(product);
                } catch (Exception e) {
                    Timber.w(e, "Error parsing product.");
                }
            }
        }

        pagedList.setItems(products);

        return pagedList;
    }


    /**
     * Returns a <code>Product</code> by mapping the fields of the given JSON
     * object into the fields of the a <code>Product</code> object.
     *
     * @param jsonObject that contains product data
     * @return a <code>Product</code>
     */
    @NonNull
    private static Product toProduct(JsonObject jsonObject) {
        Product product = new Product();
        // The extension comes from the asset URL and only decides the document type below; a URL
        // ending in book.pdf gives pdf. A URL without an extension matches none of the checks, so
        // no document type is set.
        String extension = MimeTypeMap.getFileExtensionFromUrl(jsonObject.get("asset_url").getAsString());
        JsonArray jsonArray = jsonObject.getAsJsonArray("properties");

        product.setAssetType(jsonObject.get("type").getAsString());
        // The id is read as a string and then converted, which accepts both the JSON string "42"
        // and the number 42; a value such as "4.2" throws NumberFormatException, which makes
        // toProducts skip the product.
        product.setEntityId(Integer.valueOf(jsonObject.get("id").getAsString()));
        product.setName(jsonObject.get("name").getAsString());
        product.setLabel(jsonObject.get("displayname").getAsString());
        product.setProductDownloadURL(jsonObject.get("asset_url").getAsString());
        // Same conversion as the id, so a non-integer size, or one beyond int range, also throws
        // and drops the product.
        product.setProductDownloadSize(Integer.valueOf(jsonObject.get("asset_file_size").getAsString()));
        product.setProductImageURL(jsonObject.get("jacket_image").getAsString());

        String dateStr;
        try {
            // Only ParseException is caught here, so a bad date string leaves last-modified unset
            // and mapping continues, while an absent lastmodified field still fails the whole
            // product; an empty string is skipped without parsing.
            dateStr = jsonObject.get("lastmodified").getAsString();
            if (!TextUtils.isEmpty(dateStr)) {
                product.setLastModified(LocaleUtil.DATETIME_FORMAT_ISO8601.parse(dateStr));
            }
        } catch (ParseException e) {
            Timber.v(e, "Failed to parse last-modified date string");
        }

        // Matching ignores case, so PDF and pdf both map to PDF; the checks run in order and stop
        // at the first match.
        if (extension.equalsIgnoreCase("epub")) {
            product.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        } else if (extension.equalsIgnoreCase("pdf")) {
            product.setDocumentType(Product.DOCUMENT_TYPE.PDF);
        } else if (extension.equalsIgnoreCase("snap")) {
            product.setDocumentType(Product.DOCUMENT_TYPE.SNAP);
        } else if (extension.equalsIgnoreCase("apk")) {
            product.setDocumentType(Product.DOCUMENT_TYPE.APP);
        } else if (extension.equalsIgnoreCase("mp3")) {
            product.setDocumentType(Product.DOCUMENT_TYPE.AUDIO);
        } else if (extension.equalsIgnoreCase("mp4")) {
            product.setDocumentType(Product.DOCUMENT_TYPE.VIDEO);
        }

        // The properties array is optional. Each entry is a name and value pair, applied in array
        // order, so a repeated name ends with the later value and names not listed below are
        // ignored.
        if (null != jsonArray) {
            for (int x = 0; x < jsonArray.size(); x++) {
                JsonObject _obj = jsonArray.get(x).getAsJsonObject();
                String _name = _obj.get("name").getAsString();
                JsonElement _value = _obj.get("value");

                // An explicit JSON null value is skipped before any getAs call, since those calls
                // throw on a JSON null.
                if (_value.isJsonNull()) {
                    continue;
                }

                if (TextUtils.equals(_name, "authors")) {
                    product.setAuthors(_value.getAsString());
                } else if (TextUtils.equals(_name, "publication_date")) {
                    // The publication date uses a day-month-year format, unlike lastmodified; an
                    // empty string is skipped, and an unparseable one is logged and leaves the
                    // date unset.
                    try {
                        String dateString = _value.getAsString();
                        if (!TextUtils.isEmpty(dateString)) {
                            product.setPublicationDate(
                                    LocaleUtil.DATETIME_FORMAT_DMY.parse(dateString));
                        }
                    } catch (ParseException e) {
                        Timber.v(e, "Failed to parse date string");
                    }
                } else if (TextUtils.equals(_name, "category")) {
                    product.setCategory(_value.getAsString());
                } else if (TextUtils.equals(_name, "lang")) {
                    product.setLanguage(_value.getAsString());
                } else if (TextUtils.equals(_name, "edition")) {
                    product.setEdition(_value.getAsString());
                } else if (TextUtils.equals(_name, "print_length")) {
                    product.setPrintLength(_value.getAsString());
                } else if (TextUtils.equals(_name, "copyright")) {
                    product.setCopyright(_value.getAsString());
                } else if (TextUtils.equals(_name, "product_reference_code")) {
                    product.setReferenceCode(_value.getAsString());
                } else if (TextUtils.equals(_name, "magazine_type")) {
                    product.setMagazineType(_value.getAsString());
                } else if (TextUtils.equals(_name, "product_desc")) {
                    product.setProductDescription(_value.getAsString());
                } else if (TextUtils.equals(_name, "android_paid")) {
                    // Gson returns a boolean value as is and parses a string with
                    // Boolean.parseBoolean, so "true" in any case gives true and any other text,
                    // such as "1" or "yes", gives false.
                    product.setPaidProduct(_value.getAsBoolean());
                } else if (TextUtils.equals(_name, "iap_id")) {
                    product.setIapId(_value.getAsString());
                } else if (TextUtils.equals(_name, "publisher")) {
                    product.setPublisher(_value.getAsString());
                } else if (TextUtils.equals(_name, "double_page_mode_on_first_page")) {
                    product.setDoublePageModeOnFirstPage(_value.getAsBoolean());
                } else if (TextUtils.equals(_name, "price")) {
                    try {
                        // The empty-string check lets an empty value leave the price unset without
                        // an exception. A value such as "12.50" becomes 12.5, while text like
                        // "n/a" throws NumberFormatException, which is logged and also leaves the
                        // price unset.
                        if (!_value.getAsString().isEmpty()) {
                            product.setPrice(_value.getAsDouble());
                        }
                    } catch (NumberFormatException e) {
                        Timber.v(e, "Failed to parse double");
                    }
                }
            }
        }

        return product;
    }

    /**
     * Map a JSonObject into a <code>location</code> object.
     *
     * @param data JsonObject to map.
     * @return a new <code>Location</code>
     */
    @NonNull
    public static Location toLocation(JsonObject data) {
        Location location = new Location();

        // Reads the same ten keys that toJsonObject(Location) writes, so a location serialized
        // there maps back field by field; start, end and page are read as ints and the rest as
        // strings.
        location.setGuid(StringHelper.getNullAsEmptyString(data.get("id")));
        location.setText(StringHelper.getNullAsEmptyString(data.get("text")));
        location.setPreText(StringHelper.getNullAsEmptyString(data.get("preText")));
        location.setPostText(StringHelper.getNullAsEmptyString(data.get("postText")));
        location.setPosition(StringHelper.getNullAsEmptyString(data.get("position")));
        location.setStart(StringHelper.getNullAsInt(data.get("start")));
        location.setEnd(StringHelper.getNullAsInt(data.get("end")));
        location.setPage(StringHelper.getNullAsInt(data.get("page")));
        location.setFile(StringHelper.getNullAsEmptyString(data.get("file")));
        location.setChapter(StringHelper.getNullAsEmptyString(data.get("chapter")));

        return location;
    }

    /**
     * Maps a <code>Location</code> to a JsonObject.
     *
     * @param location the location to map.
     * @return a new <code>JsonObject</code>
     */
    @NonNull
    private static JsonObject toJsonObject(Location location) {
        JsonObject jsonLocationData = new JsonObject();

        jsonLocationData.addProperty("id", location.getGuid());
        jsonLocationData.addProperty("text", location.getText());
        jsonLocationData.addProperty("preText", location.getPreText());
        jsonLocationData.addProperty("postText", location.getPostText());
        jsonLocationData.addProperty("page", location.getPage());
        jsonLocationData.addProperty("file", location.getFile());
        jsonLocationData.addProperty("start", location.getStart());
        jsonLocationData.addProperty("end", location.getEnd());
        jsonLocationData.addProperty("chapter", location.getChapter());
        jsonLocationData.addProperty("position", location.getPosition());

        return jsonLocationData;
    }

    /**
     * Maps a <code>Note</code> to a JsonObject.
     *
     * @param note the note to take data from
     * @return a new JsonObject note
     */
    @NonNull
    private static JsonObject toJsonObject(Note note) {
        JsonObject jsonNoteData = new JsonObject();

        jsonNoteData.addProperty("id", note.getGuid());
        // Both dates go through the ISO formatter from LocaleUtil, the same one used for highlight
        // dates, and are written as strings.
        jsonNoteData.addProperty("createdDate",
            LocaleUtil.DATETIME_FORMAT_ISO.format(note.getCreatedDate()));
        jsonNoteData.addProperty("updatedDate",
            LocaleUtil.DATETIME_FORMAT_ISO.format(note.getUpdatedDate()));
        jsonNoteData.addProperty("content", note.getContent());
        jsonNoteData.addProperty("version", note.getVersion());

        return jsonNoteData;
    }

    /**
     * Maps a <code>Highlight</code>, <code>Note</code> and topic
     * (if applicable) to a JsonObject.
     *
     * @param highlight the highlight associated
     * @param note the note associated
     * @param topic the topic to which this highlight might belong
     * @return a new JsonObject highlight
     */
    @NonNull
    public static JsonObject toJsonObject(Highlight highlight, Note note, Product topic) {
        JsonObject jsonHighlight = new JsonObject();
        // The notes array is always added; it holds at most the one given note and stays empty
        // when note is null.
        JsonArray jsonNotes = new JsonArray();

        if (note != null) {
            jsonNotes.add(toJsonObject(note));
        }

        // The asset object is always added and stays empty when there is no topic. Its id comes
        // from the highlight's asset id, while name and label come from the topic.
        JsonObject jsonAsset = new JsonObject();
        if (topic != null) {
            jsonAsset.addProperty("id", highlight.getAssetId());
            jsonAsset.addProperty("name", topic.getName());
            jsonAsset.addProperty("label", topic.getLabel());
        }

        jsonHighlight.addProperty("id", highlight.getGuid());
        jsonHighlight.addProperty("createdDate",
            LocaleUtil.DATETIME_FORMAT_ISO.format(highlight.getCreatedDate()));
        jsonHighlight.addProperty("updatedDate",
            LocaleUtil.DATETIME_FORMAT_ISO.format(highlight.getUpdatedDate()));
        jsonHighlight.addProperty("color", highlight.getColor());
        jsonHighlight.addProperty("version", highlight.getVersion());
        jsonHighlight.add("asset", jsonAsset);
        jsonHighlight.add("notes", jsonNotes);

        Location location = highlight.getLocation();

        // Without a location, neither the content key nor the location key is written; content
        // repeats the location's text at the top level.
        if (location != null) {
            jsonHighlight.addProperty("content", location.getText());
            jsonHighlight.add("location", toJsonObject(location));
        }

        return jsonHighlight;
    }

    /**
     * Maps a <code>Bookmark</code>.
     *
     * @param bookmark the bookmark associated
     * @param topic the associated topic
     * @return a new JsonObject
     */
    @NonNull
    public static JsonObject toJsonObject(Bookmark bookmark, Product topic) {
        Location location = bookmark.getLocation();
        JsonObject jsonAsset = new JsonObject();

        if (topic != null) {
            // Here the asset id is taken from the topic's entity id, with name and label from the
            // same topic; a null topic leaves the asset object empty.
            jsonAsset.addProperty("id", topic.getEntityId());
            jsonAsset.addProperty("name", topic.getName());
            jsonAsset.addProperty("label", topic.getLabel());
        }

        // Unlike the highlight builder, this one always writes the location key, using an empty
        // object when the bookmark has no location.
        JsonObject jsonLocation = new JsonObject();
        if (location != null) {
            jsonLocation = toJsonObject(location);
        }

        JsonObject jsonBookmark = new JsonObject();

        jsonBookmark.addProperty("id", bookmark.getGuid());
        jsonBookmark.addProperty("label", bookmark.getLabel());
        jsonBookmark.addProperty("version", bookmark.getVersion());
        // Page, file, chapter and position are written from the bookmark itself. When a location
        // exists, they also appear inside the nested location object, taken from the location's
        // own getters.
        jsonBookmark.addProperty("page", bookmark.getPage());
        jsonBookmark.addProperty("file", bookmark.getFile());
        jsonBookmark.addProperty("chapter", bookmark.getChapter());
        jsonBookmark.addProperty("position", bookmark.getPosition());
        jsonBookmark.add("location", jsonLocation);
        jsonBookmark.add("asset", jsonAsset);

        return jsonBookmark;
    }
}
