/*
 * Describes a place in a product. It holds the page or chapter, position, file and CFI, and the
 * selected text with the text before and after it. start and end bound the selection. Because it
 * is Serializable, it can go with a serialized object, but Highlight marks its own reference
 * transient.
 */
package za.co.lannelor.domain;

import java.io.Serializable;

/**
 * A position in a product: page or chapter, CFI, and the selected text with its context.
 */
public class Location implements Serializable {
    private long id;
    private long updated;
    private String guid;
    private String text;
    /**
     * preText and postText hold the context on either side of text, which lets the selection be
     * shown or found again with what surrounds it.
     */
    private String preText;
    private String postText;
    private String position;
    private int page;
    private String chapter;
    private String cfi;
    private String file;
    /**
     * start and end are plain ints with no check here that start is not greater than end.
     */
    private int start;
    private int end;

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPreText() {
        return preText;
    }

    public void setPreText(String preText) {
        this.preText = preText;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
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

    public String getCfi() {
        return cfi;
    }

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
