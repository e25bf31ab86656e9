/*
 * Holds one product category with its id, label, name and product count.
 */
package za.co.lannelor.domain;

/**
 * A product category; count is the number of products listed under it.
 */
public class Category {
    /**
     * getCategoryId in LannelorApplication uses -1 for no category, so a real category should not
     * have the id -1.
     */
    private long id;
    private String label;
    private String name;
    /**
     * The three-argument constructor leaves this at 0 until setCount is called.
     */
    private int count;

    public Category() {
    }

    public Category(long id, String label, String name) {
        this.id = id;
        this.label = label;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
