/*
 * Records, for one user and one product, the product's name and the last reading position as a
 * string, with a row id and an updated number; the accessors only read and write the fields.
 */
package za.co.lannelor.domain;

/**
 * A user's last reading position in a product.
 */
public class UserProductMeta {
    private long id;
    private int userId;
    private long updated;
    private long productId;
    private String productName;
    /**
     * Kept as a free string; this class neither parses nor checks it.
     */
    private String lastPosition;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(String lastPosition) {
        this.lastPosition = lastPosition;
    }
}
