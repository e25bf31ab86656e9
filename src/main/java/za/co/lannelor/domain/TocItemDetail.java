package za.co.lannelor.domain;

/**
 * A contents entry of a PDF: its title and page.
 */
public class TocItemDetail {
    /**
     * The page PdfTocListAdapter puts into the reader's location when this entry is tapped.
     */
    private int page;
    private String title;

    public TocItemDetail(int page, String title) {
        this.page = page;
        this.title = title;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
