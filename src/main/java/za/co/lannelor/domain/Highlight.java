/*
 * Holds one highlight with its colour, owner, asset, location id and sync fields. It is
 * Serializable, but location and note are transient, so a serialized copy carries only locationId.
 * note has a setter and no getter in this class.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A highlighted passage of a product, with its location and note; updated is -2 until the highlight is synced.
 */
public class Highlight implements Serializable {
    private long id;
    private int ownerId;
    private String guid;
    /**
     * Every object built with new starts unsynced; code that loads a row must overwrite this.
     */
    private long updated = -2;
    private String color;
    private String userId;
    private String assetId;
    private String locationId;
    private long version;
    private boolean deleted;
    private boolean modified;
    private Date createdDate = new Date();
    private Date updatedDate = new Date();
    private transient Location location;
    /**
     * It has a setter only, and being transient it is lost whenever the object is serialized.
     */
    private transient String note;

    /**
     * The highlight belongs to the user who owns its row, who is also its creator.
     */
    public boolean isOwner() {
        // Compares the int owner as text with the String userId. For example, ownerId 42 matches
        // "42" but not "042", and a null userId gives false because equals(null) is false.
        return String.valueOf(ownerId).equals(userId);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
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

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
