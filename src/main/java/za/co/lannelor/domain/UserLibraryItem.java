/*
 * Holds one user's copy of a product as a serialisable bean: the ids that tie it to the user,
 * product and entitlement, where its file and cover image live, the download's URL, id and byte
 * counts, its stage in the STATUS enum, and its package and document details. The accessors only
 * read and write fields, except the file path, which can be set from a File and read back as a new
 * File.
 */
package za.co.lannelor.domain;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A product downloaded (or queued for download) by one user, with its file and progress.
 */
public class UserLibraryItem implements Serializable {
    /**
     * The stages an item can be in; setStatus takes any of them at any time, so this class
     * enforces no order between them.
     */
    public enum STATUS { AVAILABLE, PENDING, DOWNLOADING, PROCESSING, COMPLETE, ERROR }
    private long id;
    private long updated;
    /**
     * Held as an int, unlike the long id and productId.
     */
    private int userId;
    private long productId;
    private int entityId;
    private int entitlementId;
    private String label;
    /**
     * The only record of the file's location: setFilePath(File) stores its absolute path and
     * getFile builds a File from it.
     */
    private String filePath;
    private String storedImage;
    private String imageUrl;
    private String downloadUrl;
    private int downloadSize;
    private long downloadId;
    /**
     * Null until a status is set.
     */
    private STATUS status;
    /**
     * Set when the object is built, so an item has a creation date even if setDateCreated is never
     * called.
     */
    private Date dateCreated = new Date();
    private boolean encrypted;
    private String packageName;
    private int packageVersionCode;
    private String packageVersionName;
    /**
     * Both byte counts start at 0 and are only changed by their setters.
     */
    private long downloadBytes;
    private long downloadTotalBytes;
    private Product.DOCUMENT_TYPE documentType;

    /**
     * Stores the absolute path, so a relative File is resolved against the working directory now,
     * not when the path is read; a null file throws NullPointerException.
     */
    public void setFilePath(File file) {
        this.filePath = file.getAbsolutePath();
    }

    /**
     * Builds a new File on each call; if no path was ever set, filePath is null and the File
     * constructor throws NullPointerException.
     */
    public File getFile() {
        return new File(filePath);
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

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(int entitlementId) {
        this.entitlementId = entitlementId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Stores the string as given, without making it absolute as the File overload does.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getStoredImage() {
        return storedImage;
    }

    public void setStoredImage(String storedImage) {
        this.storedImage = storedImage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPackageVersionCode() {
        return packageVersionCode;
    }

    public void setPackageVersionCode(int packageVersionCode) {
        this.packageVersionCode = packageVersionCode;
    }

    public String getPackageVersionName() {
        return packageVersionName;
    }

    public void setPackageVersionName(String packageVersionName) {
        this.packageVersionName = packageVersionName;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    public void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    public long getDownloadTotalBytes() {
        return downloadTotalBytes;
    }

    public void setDownloadTotalBytes(long downloadTotalBytes) {
        this.downloadTotalBytes = downloadTotalBytes;
    }

    public Product.DOCUMENT_TYPE getDocumentType() {
        return documentType;
    }

    public void setDocumentType(Product.DOCUMENT_TYPE documentType) {
        this.documentType = documentType;
    }
}
