/*
 * Holds the encrypted content key of one product for one user. entityId refers to the product and
 * userId to the user, and expires gives when the key lapses. Being Serializable, all of its fields
 * go with it.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * The encrypted content key of one product for one user, with its expiry.
 */
public class LicenceKey implements Serializable {
    private int id;
    private int userId;
    /**
     * An int, the same type as Product.getEntityId, whereas Entitlement stores the entity id as a
     * long.
     */
    private int entityId;
    private String licenceKey;
    /**
     * Null until set, so readers that compare it with the current time must handle null.
     */
    private Date expires;
    private String error;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
