/*
 * Holds one bookmark together with its sync bookkeeping: guid, version, the modified and deleted
 * flags, and the sync stamp. The page, chapter, position and file give its place directly. A
 * related Location is referenced by locationId and can be attached in memory.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A bookmarked page of a product; updated is -2 until the bookmark is synced.
 */
public class Bookmark {
    private long id;
    /**
     * This default applies to every object built with new, so code that loads an existing row must
     * overwrite it with setUpdated.
     */
    private long updated = -2;
    private String guid;
    /**
     * An int owner, whereas userId below is a String; any code comparing the two has to convert
     * one of them.
     */
    private int ownerId;
    private String position;
    private int page;
    private String chapter;
    private String file;
    private String assetId;
    private String userId;
    private long version;
    private boolean modified;
    /**
     * A deleted bookmark stays an object with this flag set, so readers must check it before
     * showing the bookmark.
     */
    private boolean deleted;
    /**
     * Both dates default to the moment the object is built until they are set from stored or
     * server values.
     */
    private Date createdDate = new Date();
    private Date updatedDate = new Date();
    private String label;
    private String locationId;
    /**
     * Transient, so Java serialization and serializers that honour the modifier skip it; only
     * locationId goes with the bookmark.
     */
    private transient Location location;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
