/*
 * Immutable holder for an id, a numeric price, its display text and a currency code; the currency
 * has no getter and is used only by isValid.
 */
package za.co.lannelor.domain;

import android.text.TextUtils;

public class GooglePrice {
    private long id;
    private double priceValue;
    private String priceText;
    private String currency;

    public GooglePrice(long id, double priceValue, String priceText, String currency) {
        this.priceValue = priceValue;
        this.priceText = priceText;
        this.currency = currency;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Valid only when both the currency and the display text are non-null and non-empty; the id
     * and numeric value are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(currency) && !TextUtils.isEmpty(priceText);
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getPriceText() {
        return priceText;
    }
}
