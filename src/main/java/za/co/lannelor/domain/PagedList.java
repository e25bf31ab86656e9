package za.co.lannelor.domain;

import java.util.List;

/**
 * One page of a server list: its items, 1-based page index, page size and the total count.
 */
public class PagedList<T> {
    private List<T> items;
    private int page;
    private int limit;
    /**
     * The count over all pages. With total 45 and limit 20 there are 3 pages, and the last holds 5
     * items.
     */
    private int total;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
