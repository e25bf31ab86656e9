/*
 * Holds the text of a note written on a highlight, with its guid, sync stamp, version, author and
 * dates.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * The note written on a highlight.
 */
public class Note {
    private long id;
    private String guid;
    private long updated;
    private String content;
    /**
     * A String reference, while Highlight's own id is a long, so a link to a Highlight needs a
     * conversion or goes by another of its fields.
     */
    private String highlightId;
    private String userId;
    /**
     * An int here, whereas Bookmark and Highlight keep their versions as long.
     */
    private int version;
    /**
     * Both dates default to the moment the object is built until they are set.
     */
    private Date createdDate = new Date();
    private Date updatedDate = new Date();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHighlightId() {
        return highlightId;
    }

    public void setHighlightId(String highlightId) {
        this.highlightId = highlightId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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
}
