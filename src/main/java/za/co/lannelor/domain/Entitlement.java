/*
 * Records that a user may use one product, by entity id and product name. The constructor takes
 * these from a Product, and notUpdatable marks the record as local.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A product a user is entitled to; updated -2 marks a local entitlement that no sync removes.
 */
public class Entitlement {
    private long id;
    /**
     * 0 by default; notUpdatable sets -2.
     */
    private long updated;
    private int userId;
    private String productName;
    private long entityId;
    private Date dateCreated = new Date();

    public Entitlement() {
    }

    /**
     * Copies only the entity id and name. The Product's int entity id widens to long here, and id
     * and updated stay 0.
     */
    public Entitlement(Product product, int userId) {
        this.userId = userId;
        this.entityId = product.getEntityId();
        this.productName = product.getName();
    }

    /**
     * Must be called before the entitlement is stored for the -2 mark to be kept.
     */
    public void notUpdatable() {
        this.updated = -2;
    }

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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
