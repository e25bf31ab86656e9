package za.co.lannelor.domain;

/**
 * An entry of a table of contents at its nesting level.
 */
public class TocItem<T> {
    private T item;
    /**
     * Nesting depth of the entry in the contents; an item left unset has level 0.
     */
    private int level;

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
