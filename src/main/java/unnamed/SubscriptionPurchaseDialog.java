/*
 * Runs a subscription picker dialog that shows up to three plans (30, 90 and 180 days) and buys
 * one through one of two payment paths, chosen once from the user's settings when the view is
 * created. On the store-billing path, setupBillingClient connects first, then
 * queryGooglePayProducts fills the shared products list, then loadSkuDetails turns store results
 * into SavedRecord entries that updateSkuPlans attaches to the plan rows as tags. A tap launches
 * the billing flow, and onPurchasesUpdated forwards the first purchase to a cloud function. On the
 * other path, refreshSubscriptionStatus either shows the cancel row or loads plans from Parse,
 * fetches per-plan checkout data, and a tap opens a checkout activity whose OK result closes the
 * dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.privemex.modelclub.activities.SecurionPayPaymentPage;
import com.privemex.modelclub.parse.parseclasses.ParseProducts;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;


/**
 * Subscription purchase dialog
 */
public class SubscriptionPurchaseDialog extends DialogFragment implements View.OnClickListener, BillingListener {

    /**
     * Set to the payment link of the last plan tapped on the checkout path.
     */
    private String selectedPaymentUrl = "";

    private boolean isBusy = false;

    /**
     * Plan rows map to the first, second and third entries of products on the checkout path, and
     * to records whose count is 30, 90 or 180 on the billing path.
     */
    private RelativeLayout plan30Layout;
    private RelativeLayout plan90Layout;
    private RelativeLayout plan180Layout;
    private TextView plan30DaysText;
    private TextView plan30PriceText;
    private TextView plan90DaysText;
    private TextView plan90PriceText;
    private TextView plan180DaysText;
    private TextView plan180PriceText;
    private ImageView plan30Icon;
    private ImageView plan90Icon;
    private ImageView plan180Icon;
    /**
     * Progress overlay, shown while plans load or a cancellation runs.
     */
    private RelativeLayout progressLayout;
    /**
     * Cancel row, shown only when a subscription is known to be active or one has just been
     * bought.
     */
    private RelativeLayout cancelLayout;
    /**
     * Shared by both paths: on the billing path it holds the store product rows, and on the
     * checkout path it holds plans ordered by day, whose index picks the row.
     */
    private List<ParseProducts> products;
    /**
     * Maps a plan's product id to the checkout data string that startCheckout passes to the
     * checkout activity; it stays null until fetchCheckoutData succeeds.
     */
    private HashMap<String, String> checkoutDataByPlan;


    /**
     * Created only on the billing path, so the billing methods below must not run on the checkout
     * path.
     */
    private BillingClient billingClient;

    /**
     * Read once in onViewCreated; onClick uses it to route every tap.
     */
    private boolean isGooglePayActive;

    private String securionPayCheckoutUrl = "https://securionpay.com/checkout/?key=pk_live_YOUR_PUBLIC_KEY%20&checkoutRequest=MWFhYmEyYjNlZTIyMmI2NDQwODM3MDg0NjI1ZjkwZmVlNTNmOTA2NzNlNTg5NzZmNGMxOTU5ZGQ2ZDY0ZGNlYXx7InN1YnNjcmlwdGlvbiI6eyJwbGFuSWQiOiJwbGFuX1Z4NnpKYVlEV1M5amxQdU40b3ZVbGJtbSJ9LCJ0aHJlZURTZWN1cmUiOnsiZW5hYmxlIjp0cnVlfX0=%20&name=ModelClub&description=6 Month&locale=en-GB&mobile=true";

    /**
     * Records built from the store's SKU details; each entry keeps the price string in its url
     * field, the SKU in its title and the plan length in days in its count.
     */
    private List<SavedRecord> skuDetailsList = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a title-less dialog style before any view is created.
        setStyle(STYLE_NO_TITLE, R.style.AlertDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_subscriptions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Looks up every control, applies fonts, hides all plan rows until data arrives, fills the
        // subtitle and then starts the load for the chosen payment path.
        super.onViewCreated(view, savedInstanceState);
        // get controls
        TextView titleText = view.findViewById(R.id.subscription_text_title);
        TextView subtitleText = view.findViewById(R.id.subscription_text_subtitle);
        plan30Layout = view.findViewById(R.id.subscription_layout_plan_30);
        plan90Layout = view.findViewById(R.id.subscription_layout_plan_90);
        plan180Layout = view.findViewById(R.id.subscription_layout_plan_180);
        plan30DaysText = view.findViewById(R.id.subscription_text_days_30);
        plan30PriceText = view.findViewById(R.id.subscription_text_price_30);
        plan90DaysText = view.findViewById(R.id.subscription_text_days_90);
        plan90PriceText = view.findViewById(R.id.subscription_text_price_90);
        plan180DaysText = view.findViewById(R.id.subscription_text_days_180);
        plan180PriceText = view.findViewById(R.id.subscription_text_price_180);
        plan30Icon = view.findViewById(R.id.subscription_icon_plan_30);
        plan90Icon = view.findViewById(R.id.subscription_icon_plan_90);
        plan180Icon = view.findViewById(R.id.subscription_icon_plan_180);
        TextView plan30Caption = view.findViewById(R.id.subscription_text_caption_plan_30);
        TextView plan30Footer = view.findViewById(R.id.subscription_text_footer_plan_30);
        TextView plan90Caption = view.findViewById(R.id.subscription_text_caption_plan_90);
        TextView plan90Footer = view.findViewById(R.id.subscription_text_footer_plan_90);
        TextView plan180Caption = view.findViewById(R.id.subscription_text_caption_plan_180);
        TextView footerTitle = view.findViewById(R.id.subscription_title_footer);
        progressLayout = view.findViewById(R.id.subscription_layout_progress);
        cancelLayout = view.findViewById(R.id.subscription_layout_plan_cancel);
        // INVISIBLE rather than GONE keeps the cancel row's space in the layout until a path
        // decides to show or remove it.
        cancelLayout.setVisibility(View.INVISIBLE);

        // set fonts
        titleText.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        subtitleText.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        plan30DaysText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan30PriceText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan90DaysText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan90PriceText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan180DaysText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan180PriceText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan30Caption.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan30Footer.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan90Caption.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan90Footer.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        plan180Caption.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        footerTitle.setTypeface(AppSettings.getInstance().getRobotoClassicFont());

        // setup controls events
        plan30Layout.setOnClickListener(this);
        plan90Layout.setOnClickListener(this);
        plan180Layout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);


        // Rows stay hidden until updateSkuPlans or updateParsePlans makes them visible, so a plan
        // with no data never shows an empty row.
        plan30Layout.setVisibility(View.GONE);
        plan90Layout.setVisibility(View.GONE);
        plan180Layout.setVisibility(View.GONE);

        // get days until expire
        int daysUntilExpire = ServerClock.getInstance().getDaysUntilExpiry();
        // Zero or negative days selects the expired text; otherwise the count is formatted in, so
        // for example 12 fills the subtitle format with 12.
        if (daysUntilExpire <= 0) {
            subtitleText.setText(R.string.subscription_subtitle_expired);
        } else {
            String subtitleString = getString(R.string.subscription_subtitle);
            subtitleText.setText(String.format(Locale.US, subtitleString, daysUntilExpire));
        }

        // This flag fixes the path for the whole life of the dialog.
        isGooglePayActive = UserRepository.getInstance().getSettings().isGooglePayActive();
        if (isGooglePayActive) {
            DebugLog.warnTagged("JONAS", "googlePayIsActive");

            // On this path the status check and cancel flow are never started; the plan rows are
            // filled once SKU details arrive.
            setupBillingClient();
        } else {
            DebugLog.warnTagged("JONAS", "googlePayNOTActive!!");
            // load plans from parse
            refreshSubscriptionStatus();
        }

        // update last seen
        UserRepository.getInstance().updateLastSeen();
    }

    /**
     * Builds the billing client with this dialog as the purchase listener, which routes purchase
     * results to onPurchasesUpdated, and then connects asynchronously.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(getContext()).setListener(this).build();

        billingClient.startConnection(new BillingSetupListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Only response code 0 counts as a ready connection; only then are the plan rows
                // enabled and the product lookup chained.
                if (responseCode == 0) {

                    DebugLog.errorTagged("TAGGG", "onBillingSetupFinished");
                    setPlanButtonsEnabled(true);

                    // Fetch sku details
                    findProductsForGooglePay(new ResultCallback<Boolean>() {
                        // The callback here only logs, so a failed product or SKU lookup leaves
                        // the plan rows hidden and shows no message.
                        @Override
                        public void onResult(Boolean result, Exception ex) {

                            if (ex == null) {
                                try {
                                    DebugLog.errorTagged("TAGGG", " initialize - findProductNew");
                                } catch (Exception e) {
                                    DebugLog.logException(e);
                                }
                            }
                        }
                    });

                } else {
                    DebugLog.errorTagged("TAGGG", "onBillingSetupFinished ELSEE");
                    Toast.makeText(getContext(), "Please check your Google Payment System.", Toast.LENGTH_SHORT).show();

                    // Disabling the rows stops taps from reaching launchBillingFlow while the
                    // client is not ready.
                    setPlanButtonsEnabled(false);
                }
            }

            // A disconnect only shows a short toast; no reconnection is attempted here.
            @Override
            public void onBillingServiceDisconnected() {
                DebugLog.errorTagged("TAGGG", "onBillingServiceDisconnected");
                Toast.makeText(getContext(), "\u00d6deme sistemi \u015fuanda ge\u00e7erli de\u011fil", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Chains the two lookups: Parse products first, then store SKU details for their ids; if the
     * Parse query fails, the chain stops silently and the callback is never called.
     */
    private void findProductsForGooglePay(ResultCallback<Boolean> callback) {
        DebugLog.errorTagged("TAGGG", "findProductNew");
        queryGooglePayProducts(new ParseCallback<Boolean>() {
            @Override
            public void onComplete(Boolean value, ParseException ex) {
                if (ex == null) {
                    try {
                        DebugLog.errorTagged("TAGGG", "findProductNew - 2");
                        loadSkuDetails(callback);
                    } catch (Exception e) {

                        DebugLog.logException(e);
                    }

                }
            }
        });
    }

    /**
     * Fetches active, renewable Android subscription products for the store-billing app name,
     * stores them in products and reports success as error == null.
     */
    void queryGooglePayProducts(final ParseCallback<Boolean> callback) {
        ParseQuery<ParseProducts> query = ParseProducts.createQuery();
        query.whereEqualTo("appName", "supportgirls_googlepay");
        query.whereEqualTo("type", "renewable");
        query.whereEqualTo("contentType", "subscription");
        query.whereEqualTo("platform", "android");
        query.whereEqualTo("isActive", true);

        query.findInBackground(new FindCallback<ParseProducts>() {
            @Override
            public void done(List<ParseProducts> obj, ParseException error) {
                handleProductsResult(obj, error);
            }

            public void handleProductsResult(List<ParseProducts> products, ParseException error) {
                if (error == null) {
                    DebugLog.errorTagged("TAGGG", "getGoogleProductFromParse - object:" + products);
                }
                // The result is stored even when the query failed, so products may become null;
                // loadSkuDetails treats null like an empty list.
                SubscriptionPurchaseDialog.this.products = products;
                DebugLog.errorTagged("TAGGG", "object:" + (products != null ? products.size() : 0));
                if (callback != null) {
                    callback.onComplete(error == null, error);
                }
            }
        });
    }

    /**
     * Accessor used by loadSkuDetails, which reads products after queryGooglePayProducts has
     * stored them.
     */
    List<ParseProducts> getProducts() {
        return products;
    }

    /**
     * Asks the billing client for subscription details of every stored product id, rebuilds
     * skuDetailsList from the answer and redraws the plan rows.
     */
    private void loadSkuDetails(final ResultCallback<Boolean> callback) {

        List<ParseProducts> products = getProducts();


        // With no products, the callback reports true and no store query runs, so all plan rows
        // stay hidden.
        if (products == null || products.size() == 0) {
            if (callback != null) {
                callback.onResult(true, null);
            }
        } else {

            // create querySkuDetails request
            List<String> skuList = new ArrayList<>();

            // Collects every product id, including nulls, in list order as the SKU list for the
            // query.
            for (ParseProducts product : products) {
                skuList.add(product.getProductId());



                DebugLog.errorTagged("TAGGG", "Google - product** : " + product.getPrice());
            }

            // The "subs" query and the id list together ask the store only for subscription SKUs
            // with these ids.
            SearchParams.Builder builder = SearchParams.builder();
            builder.withQuery("subs");
            builder.withCategoryIds(skuList);
            DebugLog.errorTagged("TAGGG", "Google - skuList: " + skuList);

            // query
            billingClient.querySkuDetailsAsync(builder.build(), new CountedListCallback() {

                @Override
                public void onResult(int responseCode, @Nullable List<SkuDetail> skuDetailsList) {

                    try {
                        // A response code other than 0 only logs; the rows keep their previous
                        // state and the callback reports false.
                        if (responseCode == 0) {

                            // remove skuDetailList before adding new ones
                            if (SubscriptionPurchaseDialog.this.skuDetailsList == null) {
                                SubscriptionPurchaseDialog.this.skuDetailsList = new ArrayList<>();
                            }
                            // The list is cleared before it is refilled so repeated answers never
                            // duplicate rows.
                            SubscriptionPurchaseDialog.this.skuDetailsList.clear();

                            for (SkuDetail skuDetails : skuDetailsList) {

                                if (skuDetails != null) {

                                    try{

                                        DebugLog.errorTagged("TAGGG", "skuDetails: " + skuDetails);
                                        DebugLog.errorTagged("TAGGG", "skuDetails-infos: " + skuDetails.getType() + " - " + skuDetails.getPrice() + " - " + skuDetails.getCurrency() + " - " + skuDetails.getSku());


                                        // The record's url field holds the price text and its
                                        // title holds the SKU; onPlanTapped and updateSkuPlans
                                        // rely on exactly these fields.
                                        SavedRecord record = new SavedRecord();
                                        record.setUrl(skuDetails.getPrice());
                                        record.setTitle(skuDetails.getSku());
                                        record.setSubtitle(skuDetails.getTitle());
                                        // The store's duration is only a default; a Parse product
                                        // with the same id overrides it with its day count, for
                                        // example a day value of 90 placing the record in the
                                        // 90-day row.
                                        record.setCount(skuDetails.getDurationDays());
                                        record.setOwner(skuDetails);

                                        DebugLog.errorTagged("TAGGG", "Product info: " + skuDetails.getCurrency() + " - " + skuDetails.getPrice() + " - " + record.getTitle());

                                        // find associated product and set duration days
                                        for (ParseProducts product : SubscriptionPurchaseDialog.this.getProducts()) {
                                            if (product != null && product.getProductId() != null) {
                                                if (product.getProductId().equals(skuDetails.getSku())) {
                                                    record.setCount(product.getDay());

                                                    DebugLog.errorTagged("TAGGG", "Product info: --- getDay : " + product.getDay());
                                                    DebugLog.errorTagged("TAGGG", "Product info: --- getPrice : " + product.getPrice());

                                                }
                                            }
                                        }

                                        // Each record is wrapped in its own try so one malformed
                                        // SKU is logged and skipped without losing the others.
                                        SubscriptionPurchaseDialog.this.skuDetailsList.add(record);
                                    }
                                    catch (Exception e) {

                                        DebugLog.logException(e);
                                    }

                                }
                            }


                            // Rows are redrawn from the new list before the caller's callback
                            // runs.
                            updateSkuPlans();

                        } else {
                            DebugLog.errorTagged("TAGGG", "getProductDetailsFromGoogle - onSkuDetailsResponse SOMETHING WENT WRONG !!!!!!");
                        }

                        if (callback != null) {
                            // Reports true only for code 0 with a non-null details list.
                            callback.onResult(responseCode == 0
                                    && skuDetailsList != null, null);
                        }
                    }
                    catch (Exception e)
                    {
                        DebugLog.logException(e);
                    }
                }
            });
        }

    }

    /**
     * Toggles only the three plan rows; the cancel row stays clickable either way.
     */
    private void setPlanButtonsEnabled(boolean value) {

        plan30Layout.setEnabled(value);
        plan90Layout.setEnabled(value);
        plan180Layout.setEnabled(value);
    }

    /**
     * All rows share this handler; any exception from either path is logged so a bad tap cannot
     * crash the dialog.
     */
    @Override
    public void onClick(View view) {
        try {
            if (isGooglePayActive) {
                onPlanTapped(view);
            } else {
                startCheckout(view);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Reads the SavedRecord that updateSkuPlans stored as the row's tag; rows without a tag do
     * nothing, and the cancel row has no case here, so its taps are ignored on this path.
     */
    private void onPlanTapped(View view) {

        switch (view.getId()) {
            case R.id.subscription_layout_plan_180:
            case R.id.subscription_layout_plan_90:
            case R.id.subscription_layout_plan_30:

                SavedRecord skuDetails = (SavedRecord) view.getTag();
                if (skuDetails != null) {
                    purchaseSkuItem(skuDetails);
                }
                break;
        }
    }

    /**
     * Buys by the record's title, which holds the store SKU.
     */
    private void purchaseSkuItem(SavedRecord skuDetails) {

        launchBillingFlow(skuDetails.getTitle());
    }

    /**
     * Starts a subscription purchase for one SKU in the hosting activity; the outcome arrives
     * later in onPurchasesUpdated.
     */
    private void launchBillingFlow(String sku) {

        DebugLog.errorTagged("TAGGG", "buySubscription : " + sku);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType("subs")
                .build();
        billingClient.launchBillingFlow(getActivity(), flowParams);
    }

    /**
     * Opens the checkout activity for the tapped plan, using the product at the same index as the
     * row, or asks to confirm cancellation for the cancel row.
     */
    private void startCheckout(View view) {

        // get selected plan price
        switch (view.getId()) {
            case R.id.subscription_layout_plan_30:
                // Index 0 belongs to the 30-day row because loadPlansFromParse sorts products by
                // day ascending.
                selectedPaymentUrl = products.get(0).getSecurionPayLink();
                Intent checkoutIntent30 = new Intent(getContext(), SecurionPayPaymentPage.class);

                checkoutIntent30.putExtra("response_extra_payment_url", products.get(0).getSecurionPayLink());
                checkoutIntent30.putExtra("response_price_id", plan30PriceText.getText().toString().trim());
                checkoutIntent30.putExtra("response_day_id", plan30DaysText.getText().toString().trim());
                checkoutIntent30.putExtra("response_extra_publickey", products.get(0).getSecurionPublicKey());
                // The token is looked up by product id in the map filled by fetchCheckoutData; it
                // is null if that lookup has not finished or found no entry.
                checkoutIntent30.putExtra("response_extra_token", checkoutDataByPlan.get(products.get(0).getProductId()));
                checkoutIntent30.putExtra("response_plan_id", products.get(0).getProductId());
                // All three plans use request code 16963, which onActivityResult checks.
                startActivityForResult(checkoutIntent30, 16963);

                break;
            // Same extras as the first plan, built from the second product and the 90-day row's
            // texts.
            case R.id.subscription_layout_plan_90:
                selectedPaymentUrl = products.get(1).getSecurionPayLink();
                Intent checkoutIntent90 = new Intent(getContext(), SecurionPayPaymentPage.class);
                checkoutIntent90.putExtra("response_extra_payment_url", products.get(1).getSecurionPayLink());
                checkoutIntent90.putExtra("response_price_id", plan90PriceText.getText().toString().trim());
                checkoutIntent90.putExtra("response_day_id", plan90DaysText.getText().toString().trim());
                checkoutIntent90.putExtra("response_extra_publickey", products.get(1).getSecurionPublicKey());
                checkoutIntent90.putExtra("response_extra_token", checkoutDataByPlan.get(products.get(1).getProductId()));
                checkoutIntent90.putExtra("response_plan_id", products.get(1).getProductId());
                startActivityForResult(checkoutIntent90, 16963);
                break;
            // Same extras again, from the third product and the 180-day row's texts.
            case R.id.subscription_layout_plan_180:
                selectedPaymentUrl = products.get(2).getSecurionPayLink();
                Intent checkoutIntent180 = new Intent(getContext(), SecurionPayPaymentPage.class);
                checkoutIntent180.putExtra("response_extra_payment_url", products.get(2).getSecurionPayLink());
                checkoutIntent180.putExtra("response_price_id", plan180PriceText.getText().toString().trim());
                checkoutIntent180.putExtra("response_day_id", plan180DaysText.getText().toString().trim());
                checkoutIntent180.putExtra("response_extra_publickey", products.get(2).getSecurionPublicKey());
                checkoutIntent180.putExtra("response_extra_token", checkoutDataByPlan.get(products.get(2).getProductId()));
                checkoutIntent180.putExtra("response_plan_id", products.get(2).getProductId());

                startActivityForResult(checkoutIntent180, 16963);
                break;
            case R.id.subscription_layout_plan_cancel:

                confirmCancelSubscription();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before cancelling: OK shows progress and starts the server call, while
     * Cancel closes the whole subscription dialog, not just this prompt.
     */
    public void confirmCancelSubscription() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure you want to Cancel");
        // Not cancelable, so the user must choose one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        progressLayout.setVisibility(View.VISIBLE);
                        cancelSubscription();
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Calls the repository's cancel operation; success shows a message whose OK closes the dialog,
     * while an error or a false result hides progress and offers to open a chat with the admin
     * user.
     */
    private void cancelSubscription() {
        UserRepository.getInstance().cancelSubscription(new ParseResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result, ParseException e) {

                try {
                    // Success needs both no exception and a true result; a false result falls into
                    // the error branch.
                    if (e == null && result) {

                        // Progress stays visible behind this message until its OK closes the
                        // dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Succesfully Canceled!");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dismiss();
                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    } else {
                        progressLayout.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("An unexpected error has occurred. Please contact with Admin");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {

                                            // Opens the admin chat; any failure is only printed.
                                            BlockChecker.openChat(getContext(),UserRepository.getInstance().getAdminUser(), false, getFragmentManager());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                        builder.setNegativeButton(
                                "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();

                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }

            }
        });

    }

    /**
     * Closes the dialog when the checkout activity returns RESULT_OK for request code 16963; any
     * other result leaves the plans on screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handle SecurionPay payment result
        if (requestCode == 16963) {

            if (resultCode == Activity.RESULT_OK) {
                try {
                    dismiss();
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        DebugLog.logException(e1);
                    }
                }
            }
        }
    }

    /**
     * Hides progress and every row, then shows each row for which skuDetailsList holds a titled
     * record with a count of exactly 30, 90 or 180, storing that record as the row's tag.
     */
    private void updateSkuPlans() {
        try {
            progressLayout.setVisibility(View.GONE);
            plan30Layout.setVisibility(View.GONE);
            plan90Layout.setVisibility(View.GONE);
            plan180Layout.setVisibility(View.GONE);
            cancelLayout.setVisibility(View.GONE);

            // Records with other counts, or with an empty title, never show a row, so a 60-day
            // plan stays hidden.
            if (skuDetailsList != null) {

                for (int i = 0; i < skuDetailsList.size(); i++) {

                    SavedRecord item = skuDetailsList.get(i);

                    if (item != null && item.getTitle() != null && !item.getTitle().isEmpty()) {

                        DebugLog.errorTagged("TAGGG", item.getUrl() + " - " + item.getTitle() + " - " + item.getCount());
                        switch (item.getCount()) {
                            case 30:

                                plan30Layout.setVisibility(View.VISIBLE);
                                plan30Layout.setTag(item);
                                // The days text is formatted with count / 30, for example 90 gives
                                // 3 and 180 gives 6.
                                plan30DaysText.setText(String.format(Locale.UK, getString(R.string.subscription_days), item.getCount() / 30));
                                plan30PriceText.setText(item.getUrl());
                                break;
                            case 90:

                                plan90Layout.setVisibility(View.VISIBLE);
                                plan90Layout.setTag(item);
                                plan90DaysText.setText(String.format(Locale.UK, getString(R.string.subscription_days), item.getCount() / 30));
                                plan90PriceText.setText(item.getUrl());
                                break;
                            case 180:

                                plan180Layout.setVisibility(View.VISIBLE);
                                plan180Layout.setTag(item);
                                plan180DaysText.setText(String.format(Locale.UK, getString(R.string.subscription_days), item.getCount() / 30));
                                plan180PriceText.setText(item.getUrl());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.logException(e);
        }

    }


    /**
     * Shows one row for each of the first three products by list index, with the days text
     * formatted from day / 30 and the price in euro format.
     */
    private void updateParsePlans() {
        try {
            progressLayout.setVisibility(View.GONE);
            plan30Layout.setVisibility(View.GONE);
            plan90Layout.setVisibility(View.GONE);
            plan180Layout.setVisibility(View.GONE);

            if (products != null) {

                for (int i = 0; i < products.size(); i++) {

                    ParseProducts item = products.get(i);

                    // A product without an id is skipped, and its row stays hidden, but the
                    // following products keep their own indexes.
                    if (item != null && item.getProductId() != null && !item.getProductId().isEmpty()) {

                        // The price is stored in hundredths; for example 1250 gives 12 whole units
                        // and 50 hundredths.
                        int price = item.getPrice();
                        int kurus = price % 100;
                        int para = price / 100;
                        String strKurus = Integer.toString(kurus);
                        String strPara = Integer.toString(para);
                        // Builds a comma-decimal string: 1250 gives "12,50", 905 gives "9,05" and
                        // 700 gives "7,00".
                        String strKurusEuro = (kurus > 0 && kurus < 10) ? strPara + "," + "0" + strKurus : (kurus >= 10) ? strPara + "," + strKurus : strPara + "," + "00";

                        // The position in the list, not the day count, picks the row, so the order
                        // of the query decides which row each plan fills.
                        switch (i) {
                            case 0:

                                plan30Layout.setVisibility(View.VISIBLE);
                                plan30DaysText.setText(String.format(Locale.UK, getString(R.string.subscription_days), item.getDay() / 30));
                                plan30PriceText.setText(String.format(Locale.UK, getString(R.string.subscription_price_euro), currencySymbol(item.getCurrency()), strKurusEuro));
                                break;
                            case 1:

                                plan90Layout.setVisibility(View.VISIBLE);
                                plan90DaysText.setText(String.format(Locale.UK, getString(R.string.subscription_days), item.getDay() / 30));
                                plan90PriceText.setText(String.format(Locale.UK, getString(R.string.subscription_price_euro), currencySymbol(item.getCurrency()), strKurusEuro));
                                break;
                            case 2:

                                plan180Layout.setVisibility(View.VISIBLE);
                                plan180DaysText.setText(String.format(Locale.UK, getString(R.string.subscription_days), item.getDay() / 30));
                                plan180PriceText.setText(String.format(Locale.UK, getString(R.string.subscription_price_euro), currencySymbol(item.getCurrency()), strKurusEuro));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    /**
     * Maps a currency code to its symbol; any unknown code falls back to the euro sign, and a null
     * code makes the string switch throw, which the caller's catch logs.
     */
    private String currencySymbol(String cur) {
        switch (cur) {
            case "EUR":
                return "\u20AC";
            case "USD":
                return "\u0024";
            case "TL":
                return "\u20BA";
            default:
                return "\u20AC";
        }
    }

    /**
     * Checks for an active subscription first: if one exists, only the cancel row is shown and no
     * plans are loaded, otherwise or on error the plans are fetched.
     */
    private void refreshSubscriptionStatus() {

        // check if user has an active subscription
        UserRepository.getInstance().isSubscriptionActive(new ParseResultCallback<Boolean>() {

            @Override
            public void onResult(Boolean isActive, ParseException e) {
                // An unknown status is treated like no subscription, so the plans still load.
                if (e == null) {
                    if (isActive) {
                        // user has an active subscription

                        cancelLayout.setVisibility(View.VISIBLE);

                    } else {
                        // user doesn't have an active subscription

                        cancelLayout.setVisibility(View.GONE);
                        // load plans from parse
                        loadPlansFromParse();
                    }
                } else {
                    // status unknown, show plans

                    cancelLayout.setVisibility(View.GONE);
                    // load plans from parse
                    loadPlansFromParse();
                }
            }
        });
    }

    /**
     * Asks the repository to create checkout data for the current products and stores each plan's
     * checkout string by plan id, then redraws the plan rows.
     */
    public void fetchCheckoutData() {

        UserRepository.getInstance().createSecurionCustomer(this.products, new FunctionCallback() {
            @Override
            public void done(Object result, Throwable error) {
                // Both callback overloads funnel into the same handler.
                handleProductList((HashMap<String, Object>) result, (ParseException) error);
            }

            @Override
            public void done(Object result, ParseException error) {
                handleProductList((HashMap<String, Object>) result, error);
            }

            public void handleProductList(HashMap<String, Object> result, ParseException error) {

                try {
                    // Expects "productList" to be a list of maps, each with "planId" and
                    // "checkoutData" entries.
                    List<HashMap> checkoutdata = (List<HashMap>) result.get("productList");

                    // A new map replaces the old one; if parsing fails partway, the entries added
                    // so far are kept, and if it fails before this line, the old map is kept.
                    checkoutDataByPlan = new HashMap<String, String>();

                    for (int i = 0; i < checkoutdata.size(); i++) {

                        HashMap item = checkoutdata.get(i);
                        checkoutDataByPlan.put(item.get("planId").toString(), item.get("checkoutData").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after a parsing failure, so the rows are still shown.
                updateParsePlans();
            }
        });
    }

    /**
     * Loads renewable Android subscription plans for an app name chosen from the current user's
     * isFemale flag, sorted by day.
     */
    private void loadPlansFromParse() {
        // The current user must be logged in; the isFemale flag picks one of two product sets.
        String appName = (ParseUser.getCurrentUser().getBoolean("isFemale")) ? "sg_female" : "sg";

        // The overlay is hidden again by updateParsePlans.
        progressLayout.setVisibility(View.VISIBLE);
        ParseQuery<ParseProducts> query = ParseProducts.createQuery();
        query.whereEqualTo("appName", appName);
        query.whereEqualTo("platform", "android");
        query.whereEqualTo("contentType", "subscription");
        query.whereEqualTo("type", "renewable");
        // The ascending sort fixes the order that maps products to the 30, 90 and 180 rows by
        // index.
        query.orderByAscending("day");
        query.findInBackground(new FindCallback<ParseProducts>() {
            @Override
            public void done(List<ParseProducts> obj, ParseException error) {
                handlePlansResult(obj, error);
            }

            public void handlePlansResult(List<ParseProducts> result, ParseException error) {
                try {
                    if (error == null) {

                        // remove existing records
                        if (products != null) {
                            // The old list is cleared before it is replaced.
                            products.clear();
                        }

                        // initialize records list
                        products = new ArrayList<>();

                        if (result != null) {
                            // add new records
                            products.addAll(result);
                        }

                        // Rows are shown right away with prices, and then redrawn once
                        // fetchCheckoutData finishes.
                        updateParsePlans();

                        // Checkout data depends on the products just stored, so it must be fetched
                        // after products is set.
                        fetchCheckoutData();

                    } else {
                        DebugLog.logException(error);
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }

    /**
     * Sends the purchase token, package name and SKU, together with the current user id, to the
     * "clubberAndroidPurchase" cloud function; the callback runs only when the call succeeds, and
     * errors are only logged.
     */
    private void consumePurchase(final Purchase record, final ResultCallback<Purchase> callback) {

        DebugLog.errorTagged("JONAS", "Buy Item consumePurchase");
        // The appName here matches the one queryGooglePayProducts filters on.
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("appName", "supportgirls_googlepay");
        params.put("platform", "android");
        params.put("purchaseToken", record.getPurchaseToken());
        params.put("packageName", record.getPackageName());
        params.put("productId", record.getSku());

        DebugLog.errorTagged("MemberCenterSPMC- params ", params.toString());


        // Both callback overloads funnel into one handler.
        ParseCloud.callFunctionInBackground("clubberAndroidPurchase", params, new FunctionCallback() {
            @Override
            public void done(Object obj, Throwable ex) {
                handlePurchaseResponse((String) obj, (ParseException) ex);
            }

            @Override
            public void done(Object obj, ParseException ex) {
                handlePurchaseResponse((String) obj, ex);
            }


            public void handlePurchaseResponse(String object, ParseException e) {


                DebugLog.errorTagged("TAGGG", " burayagirdiiiiii");

                if (e == null) {
                    if (callback != null) {
                        DebugLog.errorTagged("TAGGG", "clubberAndroidPurchase: --1" + " OBJECT: " + object);

                    }

                    // Passes the original purchase back, not the server's response object.
                    callback.onResult(record, e);
                } else {
                    DebugLog.logExceptionTagged("TAGGG ", e);
                }


            }
        });

    }


    /**
     * Receives purchase results from the billing client; code 0 with a list counts as success,
     * code 1 is logged as user cancellation, and all other codes are only logged.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == 0 && purchases != null) {
            DebugLog.errorTagged("TAGGG", "Satın alma başarılı.");


            // Only the first purchase in the list is sent to the server.
            if (purchases.size() > 0) {
                consumePurchase(purchases.get(0), new ResultCallback<Purchase>() {
                    @Override
                    public void onResult(Purchase record, Exception ex) {
                        try {

                            if (ex == null) {

                                DebugLog.errorTagged("TAGGG ", "consumePurchase onDone");

                                // After the server records the purchase, the server clock is asked
                                // to refresh so expiry data can update.
                                ServerClock.getInstance().requestRefresh();

                                // Swaps the plan rows for the cancel row; taps on that row do
                                // nothing on this path.
                                cancelLayout.setVisibility(View.VISIBLE);
                                plan30Layout.setVisibility(View.GONE);
                                plan90Layout.setVisibility(View.GONE);
                                plan180Layout.setVisibility(View.GONE);


                            } else {
                                DebugLog.error("error: " + ex);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
            }


        } else {
            if (responseCode == 1) {
                DebugLog.errorTagged("MemberCenterSPMC ", "USER_CANCELED");

            } else {
                // Handle any other error codes.
                DebugLog.errorTagged("MemberCenterSPMC ", "USER_CANCELED -- 2");

            }
        }
    }


}
