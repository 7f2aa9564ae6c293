/*
 * Stand-in for the Play Billing Library's SkuDetails (1.x), which the app names SkuDetail in its
 * own package. Play Billing is not served here; the details come from the stand-in store's
 * catalogue, which only a test fills (BillingClient.addTestSku).
 */
package unnamed;

public class SkuDetail {

    private final String sku;
    private final String type;
    private final String title;
    private final String price;
    private final String currency;
    private final String subscriptionPeriod;

    SkuDetail(String sku, String type, String title, String price, String currency, String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.currency = currency;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    /** The ISO 4217 code of the price's currency. */
    public String getCurrency() {
        return currency;
    }

    /**
     * Length of a subscription period in days, read from its ISO 8601 period (P1W, P1M, P3M, P6M,
     * P1Y; a month counts 30 days, a year 365). 0 for an in-app product or an unreadable period.
     */
    public int getDurationDays() {
        // The library's SkuDetails gives the period only as its ISO 8601 string through
        // getSubscriptionPeriod; counting days is this class's own.
        if (subscriptionPeriod == null || !subscriptionPeriod.startsWith("P")) {
            return 0;
        }
        int days = 0;
        int number = 0;
        for (int i = 1; i < subscriptionPeriod.length(); i++) {
            char c = subscriptionPeriod.charAt(i);
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'Y': days += number * 365; break;
                case 'M': days += number * 30; break;
                case 'W': days += number * 7; break;
                case 'D': days += number; break;
                default: return 0;
            }
            number = 0;
        }
        return days;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " (" + type + ", " + price + " " + currency + ")";
    }
}
