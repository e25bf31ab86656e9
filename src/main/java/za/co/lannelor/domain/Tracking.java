/*
 * Carries one usage event as a mutable bean: its row id, the user it belongs to, a name, a string
 * of data, a created date and an updated number, with getters and setters that only read and write
 * the fields.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A usage event waiting to be uploaded.
 */
public class Tracking {
    private long id;
    private long userId;
    private long updated;
    private Date createdDate;
    private String name;
    /**
     * Kept as a free string; this class neither parses nor checks it.
     */
    private String data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
