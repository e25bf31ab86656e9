package za.co.lannelor.search;

import android.text.Spannable;

import java.io.Serializable;
import java.util.List;

/**
 * One result of a search in a product file: where it is, its label and the excerpts of its hits.
 * It travels back to the reader in a result intent; the excerpts are spans, which don't serialise,
 * so they stay behind.
 */
public class ProductFileSearchResult implements Serializable {
  private String location;
  private String label;
  /**
   * 0 until set.
   */
  private int page;
  /**
   * Transient, so it is null after the result is deserialised; readers must allow for that.
   */
  private transient List<Spannable> summary;

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getPage() {
    return page;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public List<Spannable> getSummary() {
    return summary;
  }

  public void setSummary(List<Spannable> summary) {
    this.summary = summary;
  }
}
