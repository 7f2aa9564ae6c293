/*
 * Stand-in for the Play Billing Library's ConsumeResponseListener, which the app names
 * PurchaseListener in its own package. Play Billing is not served here; see BillingClient.
 */
package unnamed;

public interface PurchaseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
