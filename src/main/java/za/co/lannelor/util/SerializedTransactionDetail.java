/*
 * Copies the purchase fields of a billing TransactionDetails into a Serializable object, so a
 * purchase can be passed or stored where Java serialization is required.
 */
package za.co.lannelor.util;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable version of {@link TransactionDetails}
 */
public class SerializedTransactionDetail implements Serializable {

    public final String productId;
    public final String orderId;
    public final String purchaseToken;
    public final Date purchaseTime;
    public final String packageName;
    public final PurchaseState purchaseState;
    public final String developerPayload;

    /**
     * Reads every field from purchaseInfo.purchaseData at construction, so later changes to the
     * source object are not reflected here.
     */
    public SerializedTransactionDetail(TransactionDetails transactionDetails){
        PurchaseData purchaseData = transactionDetails.purchaseInfo.purchaseData;

        this.productId = purchaseData.productId;
        this.orderId = purchaseData.orderId;
        this.purchaseToken = purchaseData.purchaseToken;
        this.purchaseTime = purchaseData.purchaseTime;
        this.packageName = purchaseData.packageName;
        this.purchaseState = purchaseData.purchaseState;
        this.developerPayload = purchaseData.developerPayload;

    }

}
