/*
 * Shows a one-product purchase prompt whose wording and flow depend on the cached user. Female
 * users who are not premium are sent to a VideoUploadDialog, and this dialog closes at once.
 * Female users with three or more recorded purchases in the past 24 hours get a limit message
 * instead. Everyone else sees a spinner while a Parse query fetches the consumable product with
 * the lowest day value, and then the purchase button appears. Pressing it passes the product to
 * the ProductPurchaseListener and closes the dialog, but only once a product with a payment link
 * has loaded.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.parse.parseclasses.ParseProducts;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

public class ProductPurchaseDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set by the query callback; it stays null if the query fails or returns nothing, which leaves
     * the purchase button inert.
     */
    private ParseProducts product;
    private ProductPurchaseListener listener;

    private RelativeLayout loadingView;
    private Button purchaseButton;

    /**
     * Sets the listener for the purchase action
     *
     * @param listener
     */
    public void setListener(ProductPurchaseListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_product_purchase, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = view.findViewById(R.id.title_tv);
        loadingView = view.findViewById(R.id.progress_layout);
        TextView messageView = view.findViewById(R.id.message_tv);
        purchaseButton = view.findViewById(R.id.purchase_button);
        ImageView iconView = view.findViewById(R.id.icon_view);

        if (getContext() != null) {
            iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.green_dark));
        }
        titleView.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        messageView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        purchaseButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        purchaseButton.setOnClickListener(this);

        // Picks the labels. A male user whose days until expiry are zero or below sees continue on
        // both the button and the message; otherwise the message offers more days, and the button
        // reads purchase for female users and continue for male users.
        if (!UserRepository.getInstance().getCachedUser().isFemale() &&
                ServerClock.getInstance().getDaysUntilExpiry() <= 0) {

            purchaseButton.setText(R.string.text_continue);
            messageView.setText(R.string.text_continue);
        } else {

            messageView.setText(R.string.add_more_days);
            if (UserRepository.getInstance().getCachedUser().isFemale()) {
                purchaseButton.setText(R.string.purchase);
            } else {
                purchaseButton.setText(R.string.text_continue);
            }
        }

        // Verification comes first: the verification dialog is shown on the same fragment manager,
        // then this dialog dismisses itself without loading a product.
        if (UserRepository.getInstance().getCachedUser().isFemale() &&
                !UserRepository.getInstance().getCachedUser().isPremium()) {

            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                VideoUploadDialog verificationDialog = new VideoUploadDialog();
                verificationDialog.setRecordOnLoad(false);
                verificationDialog.show(fm, "VERIFICATION");
            }
            dismiss();
        } else {

            boolean showError = false;
            // Only female users are subject to the purchase limit; male users go straight to
            // loadProduct.
            if (UserRepository.getInstance().getCachedUser().isFemale()) {
                // Entries are treated as purchase times in epoch milliseconds, as the Date
                // conversions below show.
                IdListHolder purchaseHistory = AppSettings.getInstance().getTpCounts();
                if (purchaseHistory != null && purchaseHistory.getIds() != null
                        && purchaseHistory.getIds().size() > 0) {

                    Date now;
                    // Server time is preferred so the window does not depend on the device clock;
                    // the device date is the fallback.
                    if (ServerClock.getInstance().getServerDate() != null) {
                        now = ServerClock.getInstance().getServerDate();
                    } else {
                        now = new Date();
                    }
                    long currentTime = now.getTime();

                    // count purchases made within the last 24 hours
                    int count = 0;
                    for (Long id : purchaseHistory.getIds()) {
                        DebugLog.error("__1__: " + new Date(id).toString());
                        // A purchase counts while now is before its time plus one day. For
                        // example, with now at 100,000,000 ms, an entry at 20,000,000 gives
                        // 106,400,000 and counts, while one at 10,000,000 gives 96,400,000 and
                        // does not.
                        if (currentTime < id + 86400000L) {
                            DebugLog.error("__2__: " + new Date(id).toString());
                            count += 1;
                        }
                    }

                    // Three or more purchases inside the window trigger the limit message; two or
                    // fewer let the product load.
                    if (count >= 3) {
                        showError = true;
                    }
                }
            }

            if (showError) {
                showErrorAndDismiss();
            } else {
                loadProduct();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchase_button: {
                // Taps before a product with a non-empty payment link has loaded do nothing and
                // leave the dialog open.
                if (product != null && product.getSecurionPayLink() != null &&
                        !product.getSecurionPayLink().isEmpty()) {

                    if (listener != null) {
                        listener.onProductSelected(true, product);
                    }
                    dismiss();
                }
                break;
            }
        }
    }

    /**
     * Swaps the spinner for the button; failures while updating the views are logged instead of
     * thrown.
     */
    private void showPurchaseButton() {
        try {
            loadingView.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void loadProduct() {
        loadingView.setVisibility(View.VISIBLE);
        ParseQuery<ParseProducts> query = ParseProducts.createQuery();
        // The filters fix the platform, app name and consumable type; ascending order by day makes
        // the first row the product with the lowest day value.
        query.whereEqualTo("platform", "android_tc");
        query.whereEqualTo("appName", "android_travelclub");
        query.whereEqualTo("type", "consumable");
        query.addAscendingOrder("day");
        query.findInBackground(new FindCallback<ParseProducts>() {
            @Override
            public void done(List<ParseProducts> values, ParseException error) {
                handleResult(values, error);
            }

            private void handleResult(List<ParseProducts> values, ParseException e) {
                try {
                    if (e == null) {
                        // An empty result still reveals the button, but product stays null, so
                        // presses are ignored.
                        if (values != null && values.size() > 0) {
                            product = values.get(0);
                        }
                        showPurchaseButton();
                    } else {
                        // On a query error the spinner stays visible and the button is not shown.
                        DebugLog.logException(e);
                    }
                } catch (Exception e1) {
                    DebugLog.logException(e1);
                }
            }
        });
    }

    private void showErrorAndDismiss() {
        try {
            // Builds a message dialog with only an OK button, and pressing it just dismisses that
            // dialog.
            ConfirmSupportDialog confirmDialog = new ConfirmSupportDialog();
            confirmDialog.setMessage(getString(R.string.purchase_limit_reached));
            confirmDialog.setCancelable(true);
            confirmDialog.setTitle(getString(R.string.limit_reached));
            confirmDialog.setNegativeVisible(false);
            confirmDialog.setPositiveText(getString(R.string.ok));
            confirmDialog.setPositiveVisible(true);
            confirmDialog.setListener(new ConfirmSupportDialog.Listener() {
                @Override
                public void onResult(DialogFragment dialog, ConfirmSupportDialog.ButtonChoice action) {
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                }
            });

            // The message is shown before this dialog dismisses itself. If no fragment manager is
            // available the message is skipped, but the dismissal below still runs because it sits
            // in its own try block.
            FragmentManager fm = getFragmentManager();
            if (fm != null) confirmDialog.show(fm, "ERROR_DIALOG");
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        try {
            dismiss();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public interface ProductPurchaseListener {
        /**
         * Receives the loaded product when the purchase button is pressed; ProductPurchaseDialog
         * passes true as determined on its only call.
         */
        void onProductSelected(boolean determined, ParseProducts product);
    }
}
