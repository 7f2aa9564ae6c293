/*
 * Stand-in for the Play Billing Library's BillingClientStateListener, which the app names
 * BillingSetupListener in its own package. Play Billing is not served here; see BillingClient.
 */
package unnamed;

public interface BillingSetupListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
