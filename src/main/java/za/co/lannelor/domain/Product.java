/*
 * Describes one catalogue item with its identity, download state, display and purchase data, and
 * publication details. documentType defaults to PDF, so an item whose type is never set is handled
 * as a PDF. Every field is a primitive, String, Date, Integer or enum, all of which Java can
 * serialize. A new field of a type that cannot be serialized would make serializing a Product
 * fail.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A catalogue item: a book, magazine issue, snap, app, audio or video file.
 */
public class Product implements Serializable {
    /**
     * The six kinds of item a product can be; values are compared by name if they are parsed from
     * text.
     */
    public enum DOCUMENT_TYPE { EPUB, PDF, SNAP, APP, AUDIO, VIDEO }
    private long id;
    private long updated;
    /**
     * The int id shared with Entitlement, which widens it to long, and LicenceKey, which keeps it
     * as int.
     */
    private int entityId;
    private String name;
    private String label;
    private String referenceCode;
    private String productDescription;
    /**
     * A plain int with 0 as its default until it is set.
     */
    private int productDownloadStatus;
    private String productHash;
    /**
     * A boxed Integer that can be null when the size is unknown. Unboxing null into an int throws
     * NullPointerException, so callers need a null check before reading it into a primitive.
     */
    private Integer productDownloadSize;
    /**
     * A stored image value kept apart from productImageURL, so an item can have both a remote
     * address and a stored copy.
     */
    private String storedImage;
    private String productImageURL;
    private String productDownloadURL;
    private String assetType;
    private String magazineType;
    /**
     * Applies to every new Product until setDocumentType is called.
     */
    private DOCUMENT_TYPE documentType = DOCUMENT_TYPE.PDF;
    private boolean doublePageModeOnFirstPage;
    /**
     * Kept apart from price, so the two are read independently; a product can carry a price
     * without this flag set.
     */
    private boolean paidProduct;
    private double price;
    private String authors;
    private String publisher;
    private String language;
    private String edition;
    private String printLength;
    /**
     * The category as text, not the Category type used for browsing.
     */
    private String category;
    /**
     * Both dates are null until set.
     */
    private Date publicationDate;
    private Date lastModified;
    private String iapId;
    /**
     * Has a setter only; no getter reads it in this class.
     */
    private String copyright;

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

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public int getProductDownloadStatus() {
        return productDownloadStatus;
    }

    public void setProductDownloadStatus(int productDownloadStatus) {
        this.productDownloadStatus = productDownloadStatus;
    }

    public String getProductHash() {
        return productHash;
    }

    public void setProductHash(String productHash) {
        this.productHash = productHash;
    }

    public Integer getProductDownloadSize() {
        return productDownloadSize;
    }

    public void setProductDownloadSize(Integer productDownloadSize) {
        this.productDownloadSize = productDownloadSize;
    }

    public String getStoredImage() {
        return storedImage;
    }

    public void setStoredImage(String storedImage) {
        this.storedImage = storedImage;
    }

    public String getProductImageURL() {
        return productImageURL;
    }

    public void setProductImageURL(String productImageURL) {
        this.productImageURL = productImageURL;
    }

    public String getProductDownloadURL() {
        return productDownloadURL;
    }

    public void setProductDownloadURL(String productDownloadURL) {
        this.productDownloadURL = productDownloadURL;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getMagazineType() {
        return magazineType;
    }

    public void setMagazineType(String magazineType) {
        this.magazineType = magazineType;
    }

    public DOCUMENT_TYPE getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DOCUMENT_TYPE documentType) {
        this.documentType = documentType;
    }

    public boolean isDoublePageModeOnFirstPage() {
        return doublePageModeOnFirstPage;
    }

    public void setDoublePageModeOnFirstPage(boolean doublePageModeOnFirstPage) {
        this.doublePageModeOnFirstPage = doublePageModeOnFirstPage;
    }

    public boolean isPaidProduct() {
        return paidProduct;
    }

    public void setPaidProduct(boolean paidProduct) {
        this.paidProduct = paidProduct;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getPrintLength() {
        return printLength;
    }

    public void setPrintLength(String printLength) {
        this.printLength = printLength;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getIapId() {
        return iapId;
    }

    public void setIapId(String iapId) {
        this.iapId = iapId;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
}
