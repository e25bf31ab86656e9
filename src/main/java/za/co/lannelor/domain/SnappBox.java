/*
 * Holds one box record as a plain mutable bean: a numeric id, an identifier, a network address, a
 * status code and a created date, each read and written by an unchecked getter and setter.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A SnappBox content box on the local network; status 1 discovered, 2 offline, 3 online.
 */
public class SnappBox {
    private long id;
    private String identifier;
    private String address;
    /**
     * Any int is accepted here; nothing in this class limits it to the three codes listed above.
     */
    private int status;
    private Date createdDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Keeps the caller's Date object itself, so changing that object later changes this record
     * too.
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
