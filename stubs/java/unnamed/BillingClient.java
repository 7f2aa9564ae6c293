/*
 * Stand-in for the Play Billing Library's BillingClient (1.x), kept in the app's own package where
 * the app names it. Play Billing (and the Play Store behind it) is not served here, so this is a
 * small in-process store that answers unpaid:
 * - its catalogue is empty until a test adds products (addTestSku); a details query answers OK
 *   with the known products among those asked for;
 * - a purchase flow ends as cancelled by the user, unless a test approved it beforehand
 *   (approveNextPurchase), and then only for a product in the catalogue;
 * - an approved in-app purchase stays owned until it is consumed.
 * Results reach the listeners on the main thread, as the library's do.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A small in-process store that answers without payment or the Play Store: catalogue, approvals
 * and owned purchases are static, shared by every client in the process until resetTestStore,
 * unlike the library, where the Play Store keeps them.
 */
public class BillingClient {

    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Object storeLock = new Object();
    private static final Map<String, SkuDetail> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> ownedByToken = new HashMap<>();
    private static int approvedPurchases = 0;
    private static int orderCount = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final BillingListener purchasesListener;
    private boolean connected = false;

    private BillingClient(Context context, BillingListener purchasesListener) {
        this.packageName = context.getPackageName();
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always reports OK at once and never calls onBillingServiceDisconnected, unlike the library,
     * which binds to the Play Store service and can report setup failures.
     */
    public void startConnection(final BillingSetupListener listener) {
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(OK);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> purchases;
        if (!connected) {
            responseCode = SERVICE_DISCONNECTED;
            purchases = null;
        } else if (params == null || params.getSku() == null || params.getType() == null) {
            responseCode = DEVELOPER_ERROR;
            purchases = null;
        } else {
            synchronized (storeLock) {
                SkuDetail detail = catalogue.get(params.getSku());
                if (approvedPurchases == 0) {
                    responseCode = USER_CANCELED;
                    purchases = null;
                } else if (detail == null || !detail.getType().equals(params.getType())) {
                    responseCode = ITEM_UNAVAILABLE;
                    purchases = null;
                } else if (isOwned(params.getSku())) {
                    responseCode = ITEM_ALREADY_OWNED;
                    purchases = null;
                } else {
                    approvedPurchases--;
                    orderCount++;
                    // Order ids here are "STANDIN." plus a per-process counter, not ids issued by
                    // Google Play.
                    Purchase purchase = new Purchase("STANDIN." + orderCount, packageName, params.getSku(),
                            System.currentTimeMillis(), UUID.randomUUID().toString());
                    ownedByToken.put(purchase.getPurchaseToken(), purchase);
                    responseCode = OK;
                    purchases = Collections.singletonList(purchase);
                }
            }
        }
        if (purchasesListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesListener.onPurchasesUpdated(responseCode, purchases);
                }
            });
        }
        return responseCode == USER_CANCELED ? OK : responseCode;
    }

    public void consumeAsync(final String purchaseToken, final PurchaseListener listener) {
        final int responseCode;
        if (!connected) {
            responseCode = SERVICE_DISCONNECTED;
        } else {
            synchronized (storeLock) {
                responseCode = ownedByToken.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public void querySkuDetailsAsync(SearchParams params, final CountedListCallback listener) {
        final int responseCode;
        final List<SkuDetail> details;
        if (!connected) {
            responseCode = SERVICE_DISCONNECTED;
            details = null;
        } else {
            responseCode = OK;
            details = new ArrayList<>();
            synchronized (storeLock) {
                if (params != null && params.getCategoryIds() != null) {
                    for (String sku : params.getCategoryIds()) {
                        SkuDetail detail = catalogue.get(sku);
                        if (detail != null && detail.getType().equals(params.getQuery())) {
                            details.add(detail);
                        }
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(responseCode, details);
            }
        });
    }

    private static boolean isOwned(String sku) {
        for (Purchase purchase : ownedByToken.values()) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** Test hook: puts a product in the stand-in store's catalogue ("inapp" or "subs"). */
    public static void addTestSku(String sku, String type, String title, String price, String currency, String subscriptionPeriod) {
        synchronized (storeLock) {
            catalogue.put(sku, new SkuDetail(sku, type, title, price, currency, subscriptionPeriod));
        }
    }

    /** Test hook: lets the next purchase flow for a catalogue product succeed. */
    public static void approveNextPurchase() {
        synchronized (storeLock) {
            approvedPurchases++;
        }
    }

    /** Test hook: empties the catalogue, the owned purchases and any pending approval. */
    public static void resetTestStore() {
        synchronized (storeLock) {
            catalogue.clear();
            ownedByToken.clear();
            approvedPurchases = 0;
        }
    }

    public static class Builder {
        private final Context context;
        private BillingListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(BillingListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No check here: a missing listener is accepted and purchase results are then dropped,
         * while the library's build() throws IllegalArgumentException without a purchases
         * listener.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
