/*
 * Stand-in for the Play Billing Library's BillingFlowParams (1.x), kept in the app's own package
 * where the app names it. Play Billing is not served here; see BillingClient.
 */
package unnamed;

public class BillingFlowParams {

    private String sku;
    private String type;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private here, whereas the library's getters are public.
     */
    String getSku() {
        return sku;
    }

    String getType() {
        return type;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
