/*
 * Stand-in for the Play Billing Library's PurchasesUpdatedListener, which the app names
 * BillingListener in its own package. Play Billing is not served here; see BillingClient.
 */
package unnamed;

import android.support.annotation.Nullable;

import java.util.List;

public interface BillingListener {
    void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases);
}
