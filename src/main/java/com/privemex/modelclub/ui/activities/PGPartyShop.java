/*
 * Runs an in-app shop for bottle and seat products and shows the user's current bottle and seat
 * counts. onCreate shows a loading view, asks the cached user to refetch (the result comes back
 * through onComplete) and, when settings are available, connects the billing client. A successful
 * connection starts a chain: loadProducts reads active products, handleProducts sorts them into
 * seat and bottle lists, querySkuDetails adds store titles and prices, and updateProductViews
 * shows at most two bottle items and one seat item. A tap stores selectedProduct and launches the
 * billing flow; onPurchasesUpdated attaches a receipt and consumes the purchase, onConsumeResponse
 * starts SendReceiptTask, and that task refetches the user so onComplete refreshes the counts.
 * selectedProduct is the state shared across those callbacks and has to be set before the flow
 * starts.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseAndroidProduct;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.BillingClient;
import unnamed.BillingFlowParams;
import unnamed.BillingListener;
import unnamed.BillingSetupListener;
import unnamed.ClubUser;
import unnamed.CountedListCallback;
import unnamed.JsonHttpClient;
import unnamed.DebugLog;
import unnamed.MediaOperation;
import unnamed.OperationCallback;
import unnamed.UserRepository;
import unnamed.Purchase;
import unnamed.PurchaseListener;
import unnamed.SearchParams;
import unnamed.SkuDetail;

public class PGPartyShop extends Activity implements View.OnClickListener, PurchaseListener, BillingListener, OperationCallback
{
	private ClubUser session;
	/**
	 * Shows the user's bottle count; it is filled in onComplete.
	 */
	private TextView bottleCountView;
	private TextView seatCountView;
	private TextView firstBottleName;
	private TextView secondBottleName;
	private TextView seatName;
	private TextView firstBottlePrice;
	private TextView secondBottlePrice;
	private TextView seatPrice;
	private RelativeLayout loadedLayout;
	private RelativeLayout loadingLayout;
	private RelativeLayout emptyLayout;
	private RelativeLayout firstBottleLayout;
	private RelativeLayout secondBottleLayout;
	private RelativeLayout seatLayout;
	private ScrollView contentScroll;
	/**
	 * Set by onClick, given a receipt in onPurchasesUpdated and a token in onConsumeResponse, then
	 * cleared after consuming, on cancel or on any other error.
	 */
	private Product selectedProduct = null;

	private BillingClient billingClient;
	private List<Product> seatProducts;
	private List<Product> bottleProducts;
	/**
	 * Read by SendReceiptTask for the receipt URL; when it is null, billing never starts and the
	 * empty view stays.
	 */
	private ParseSettings settings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pg_party_shop);

		session = UserRepository.getInstance().getCachedUser();
		ImageView btnBack = findViewById(R.id.pgPartyShopBtnBack);
		ImageView imgLogo = findViewById(R.id.pgPartyShopImgLogo);
		TextView tvTitle = findViewById(R.id.pgPartyShopTvTitle);
		TextView tvSubtitle = findViewById(R.id.pgPartyShopTvSubtitle);
		bottleCountView = findViewById(R.id.pgPartyShopTvMySeats);
		seatCountView = findViewById(R.id.pgPartyShopTvSeats);
		TextView tvParties = findViewById(R.id.pgPartyShopTvParties);
		firstBottleName = findViewById(R.id.pgPartyShopTvNote1);
		secondBottleName = findViewById(R.id.pgPartyShopTvNote2);
		seatName = findViewById(R.id.pgPartyShopTvNote3);
		firstBottlePrice = findViewById(R.id.pgPartyShopTvPgs1);
		secondBottlePrice = findViewById(R.id.pgPartyShopTvPgs2);
		seatPrice = findViewById(R.id.pgPartyShopTvPgs3);
		TextView tvDollar = findViewById(R.id.pgPartyShopTvDollar);
		TextView tvPrice = findViewById(R.id.pgPartyShopTvPrice);
		firstBottleLayout = findViewById(R.id.pgPartyShopLayItem1);
		secondBottleLayout = findViewById(R.id.pgPartyShopLayItem2);
		seatLayout = findViewById(R.id.pgPartyShopLayItem3);
		loadedLayout = findViewById(R.id.pgPartyShopLayInfo);
		loadingLayout = findViewById(R.id.pgPartyShopLayLoading);
		contentScroll = findViewById(R.id.pgPartyShopScrollContent);
		emptyLayout = findViewById(R.id.pgPartyShopLayEmpty);


		btnBack.setColorFilter(ContextCompat.getColor(this, R.color.white));
		imgLogo.setColorFilter(ContextCompat.getColor(this, R.color.white));

		tvTitle.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
		tvSubtitle.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		bottleCountView.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
		tvParties.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		seatCountView.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
		firstBottleName.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		secondBottleName.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		seatName.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		firstBottlePrice.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		secondBottlePrice.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		seatPrice.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		tvDollar.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
		tvPrice.setTypeface(AppSettings.getInstance().getHelveticaLightFont());

		btnBack.setOnClickListener(this);
		firstBottleLayout.setOnClickListener(this);
		secondBottleLayout.setOnClickListener(this);
		seatLayout.setOnClickListener(this);


		// Loading stays visible until onComplete runs.
		loadedLayout.setVisibility(View.INVISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		session.fetchUser(this);

		// The empty view stays until updateProductViews finds at least one product, so it remains
		// after any billing or query failure.
		contentScroll.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);

		if ( (settings = UserRepository.getInstance().getSettings()) != null ) {
			billingClient = BillingClient
					.newBuilder(PGPartyShop.this)
					.setListener(PGPartyShop.this)
					.build();
			billingClient.startConnection(new BillingSetupListener() {
				@Override
				public void onBillingSetupFinished(int resultCode)
				{
					// Only result 0 loads products; any other code leaves the empty view showing.
					if (resultCode == 0) loadProducts();
				}

				@Override
				public void onBillingServiceDisconnected()
				{
					// Re-shows the empty view when the billing service disconnects.
					try{ emptyLayout.setVisibility(View.VISIBLE); } catch (Exception e){ DebugLog.logException(e); }
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}


	/**
	 * Called for the fetch from onCreate and again after SendReceiptTask. Loading is hidden
	 * whatever the result, but the counts and the loaded layout appear only when ex is null.
	 */
	@Override
	public void onComplete(String parseUserId, MediaOperation pairInfo, ParseException ex)
	{
		try
		{
			loadingLayout.setVisibility(View.GONE);

			if (ex == null){
				bottleCountView.setText(String.format(Locale.US, "%d", session.getBottleCount()));
				seatCountView.setText(String.format(Locale.US, "%d", session.getSeatCount()));

				loadedLayout.setVisibility(View.VISIBLE);
			}else{
				DebugLog.logException(ex);
			}
		}
		catch (Exception e){ DebugLog.logException(e); }
	}


	@Override
	public void onClick(View v)
	{
		try
		{
			switch (v.getId()){
				case R.id.pgPartyShopBtnBack:{ finish(); break; }
				// Items one and two map to bottle indexes 0 and 1, and item three to seat index 0.
				// The size checks match the conditions under which updateProductViews makes each
				// item visible.
				case R.id.pgPartyShopLayItem1:{
					if (bottleProducts != null && bottleProducts.size() > 0){
						selectedProduct = bottleProducts.get(0);
						startPurchase(selectedProduct.productId);
					} break; }
				case R.id.pgPartyShopLayItem2:{
					if (bottleProducts != null && bottleProducts.size() > 1){
						selectedProduct = bottleProducts.get(1);
						startPurchase(selectedProduct.productId);
					} break; }
				case R.id.pgPartyShopLayItem3:{
					if (seatProducts != null && seatProducts.size() > 0){
						selectedProduct = seatProducts.get(0);
						startPurchase(selectedProduct.productId);
					} break; }
			}
		} catch (Exception e) { DebugLog.logException(e); }
	}

	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
		try
		{
			// Each purchase's receipt is "{\"Json\":" plus purchase.toString() from character 16
			// onward plus "}", Base64 encoded into selectedProduct. Consuming follows, and its
			// result arrives in onConsumeResponse.
			if (responseCode == 0 && purchases != null) {
				for (final Purchase purchase : purchases) {
					DebugLog.error(purchase.getOriginalJson());
					DebugLog.error(purchase.getSku());
					DebugLog.error(purchase.getOrderId());
					DebugLog.error(purchase.toString());


					String tempJsonObj = new Gson().toJson(purchase);
					DebugLog.error(tempJsonObj);


					String transactionReceipt = "{\"Json\":" + purchase.toString().substring(16) + "}";
					DebugLog.error(transactionReceipt);

					selectedProduct.receipt = Base64.encodeToString(transactionReceipt.getBytes(), Base64.DEFAULT);
					DebugLog.error(selectedProduct.receipt);

					//Send Request to Server and consume it
					consumePurchase(purchase.getPurchaseToken());
				}
			}else if (responseCode == 1 ){
				// Result 1 is logged as a cancel; like any other failure it drops the selection.
				DebugLog.error("User canceled the process");
				selectedProduct = null;
			}else{
				selectedProduct = null;
			}
		}
		catch (Exception ex){ DebugLog.logException(ex); }
	}

	@Override
	public void onConsumeResponse(int responseCode, String purchaseToken)
	{
		// The task gets a copy of the product, so clearing selectedProduct just after does not
		// affect the receipt being sent.
		if (responseCode == 0){
			selectedProduct.purchaseToken = purchaseToken;

			// Stays visible until the refetch started by the task reaches onComplete.
			loadingLayout.setVisibility(View.VISIBLE);
			new SendReceiptTask(selectedProduct).execute();
		}

		// Cleared whatever the result, so a failed consume leaves nothing selected.
		selectedProduct = null;
	}


	/**
	 * The result returns through onPurchasesUpdated, because this activity was given to the
	 * billing client as its listener.
	 */
	private void startPurchase(String productId){
		BillingFlowParams flowParams = BillingFlowParams
				.newBuilder()
				.setSku(productId)
				.setType("inapp")
				.build();
		billingClient.launchBillingFlow(PGPartyShop.this, flowParams);
	}

	private void consumePurchase(String purchaseToken){
		billingClient.consumeAsync(purchaseToken, PGPartyShop.this);
	}


	/**
	 * The isFinishing check skips work once the screen is closing, since the callbacks touch its
	 * views.
	 */
	private void loadProducts()
	{
		if (isFinishing()) return;

		try
		{
			ParseQuery<ParseAndroidProduct> query = ParseAndroidProduct.createQuery();
			query.whereEqualTo("isActive", true);
			// Ascending "order" decides which bottle becomes item one and which becomes item two.
			query.orderByAscending("order");

			query.findInBackground(new FindCallback<ParseAndroidProduct>() {
				@Override
				public void done(List<ParseAndroidProduct> objects, ParseException throwable) {
					handleProducts(objects, throwable);
				}
			});
		}catch (Exception ex){ DebugLog.logException(ex); }
	}

	/**
	 * Store details come back asynchronously and are matched to products by product id.
	 */
	private void querySkuDetails(List<String> skuList)
	{
		if (isFinishing()) return;

		try
		{
			for (String type: skuList){
				DebugLog.error("SKU: " + type);
			}

			SearchParams.Builder builder = SearchParams.builder();
			builder
					.withCategoryIds(skuList)
					.withQuery("inapp");

			// The view update runs only for result 0 with a non-null list; otherwise titles stay
			// null and the items stay hidden.
			billingClient.querySkuDetailsAsync(builder.build(), new CountedListCallback() {
				@Override
				public void onResult(int responseCode, List<SkuDetail> skuDetails)
				{
					DebugLog.error("__1__");

					if (responseCode == 0) {
						DebugLog.error("__2__");

						if (skuDetails != null){
							DebugLog.error("__3__: " + skuDetails.size());
							for (SkuDetail skuDetail : skuDetails) {
								// The try sits inside the loop, so one bad detail does not stop
								// the others from being matched.
								try
								{
									if (seatProducts != null)
										for (Product product : seatProducts){
											if (skuDetail.getSku().equals(product.productId)){
												// localizedPrice is stored but not shown; the item's
												// second text shows its count.
												product.localizedPrice = skuDetail.getPrice();
												product.title = skuDetail.getTitle();
											}
										}
									if (bottleProducts != null)
										for (Product product : bottleProducts){
											if (skuDetail.getSku().equals(product.productId)){
												product.localizedPrice = skuDetail.getPrice();
												product.title = skuDetail.getTitle();
											}
										}
								}catch (Exception ex){ DebugLog.logException(ex); }
							}

							updateProductViews();
						}
					}
				}
			});
		}catch (Exception ex){ DebugLog.logException(ex); }
	}

	/**
	 * Requires the list order set by handleProducts.
	 */
	private void updateProductViews()
	{
		// Hiding all three first means an item from an earlier, longer list does not stay visible.
		// For example, with one bottle and no seats, only item one is shown and the empty view is
		// hidden.
		firstBottleLayout.setVisibility(View.GONE);
		secondBottleLayout.setVisibility(View.GONE);
		seatLayout.setVisibility(View.GONE);

		if ( (seatProducts != null && seatProducts.size() > 0) || (bottleProducts != null && bottleProducts.size() > 0) ) {
			emptyLayout.setVisibility(View.GONE);
			contentScroll.setVisibility(View.VISIBLE);

			if(bottleProducts != null)
			{
				if (bottleProducts.size() > 0){
					firstBottleLayout.setVisibility(View.VISIBLE);
					firstBottleName.setText(bottleProducts.get(0).title);
					// Locale.UK fixes the number formatting of the count, whatever the device
					// locale.
					firstBottlePrice.setText(String.format(Locale.UK, getString(R.string.party_shop_bottle_count_format), bottleProducts.get(0).bottleCount));
				}
				if (bottleProducts.size() > 1){
					secondBottleLayout.setVisibility(View.VISIBLE);
					secondBottleName.setText(bottleProducts.get(1).title);
					secondBottlePrice.setText(String.format(Locale.UK, getString(R.string.party_shop_bottle_count_format), bottleProducts.get(1).bottleCount));
				}
			}
			if(seatProducts != null && seatProducts.size() > 0) {
				seatLayout.setVisibility(View.VISIBLE);
				seatName.setText(seatProducts.get(0).title);
				seatPrice.setText(String.format(Locale.UK, getString(R.string.party_shop_seat_count_format), seatProducts.get(0).seatCount));
			}
		}
	}




	// Inner Class
	class Product
	{
		private int seatCount;
		private int bottleCount;
		private String productId;
		private String purchaseToken;
		private String title;
		private String localizedPrice;
		private ProductType productType;
		private String receipt;

		/**
		 * Instances are built only inside this activity, in handleProducts.
		 */
		private Product(){}

		/**
		 * Copies every field, so SendReceiptTask keeps its own snapshot of the product.
		 */
		public Product copy()
		{
			Product product = new Product();
			product.seatCount = seatCount;
			product.bottleCount = bottleCount;
			product.productType = productType;
			product.productId = productId;
			product.purchaseToken = purchaseToken;
			product.title = title;
			product.localizedPrice = localizedPrice;
			product.receipt = receipt;

			return product;
		}

		@Override
		public Object clone() throws CloneNotSupportedException
		{
			return copy();
		}
	}


	enum ProductType {BOTTLE, SEAT, SUFFLE }


	// Tasks
	class SendReceiptTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set once from a copy taken in the constructor.
		 */
		private Product product;
		public SendReceiptTask(Product product){
			this.product = product.copy();
		}
		@Override
		protected Void doInBackground(Void... params){
			//Sending the data to our server
			JsonHttpClient client = new JsonHttpClient();
			HashMap<String, String> map = new HashMap<>();
			map.put("userId", UserRepository.getInstance().getCachedUser().getObjectId());
			map.put("platform", "android");
			map.put("bottlecount", Integer.toString(product.bottleCount));
			map.put("seatcount", Integer.toString(product.seatCount));
			map.put("receipt", product.receipt);
			// The server response is ignored. The map carries the user id, both counts and the
			// Base64 receipt from onPurchasesUpdated.
			client.fetchJsonWithParams(settings.getClubberReceiptReleaseUrl(), map, JsonHttpClient.HttpMethod.POST);

			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid){
			super.onPostExecute(aVoid);
			// The refetch calls back onComplete, which hides loading and shows the updated counts.
			try{ UserRepository.getInstance().getCachedUser().fetchUser(PGPartyShop.this); }catch (Exception ex){ DebugLog.logException(ex); }
		}
	}

	// Callbacks
	private void handleProducts(List<ParseAndroidProduct> objects, ParseException ex)
	{
		if (ex == null){
			// The lists are reused and cleared, so reloading replaces products instead of adding
			// duplicates.
			if (seatProducts == null) seatProducts = new ArrayList<>();
			if (bottleProducts == null) bottleProducts = new ArrayList<>();

			seatProducts.clear();
			bottleProducts.clear();

			for (ParseAndroidProduct product: objects){
				if (product != null){
					// Types other than "seat" and "bottle" are ignored. Both counts are copied for
					// either type.
					if (product.getType().equals("seat")){
						Product prod = new Product();
						prod.productId = product.getProductId();
						prod.bottleCount = product.getBottleQuantity();
						prod.seatCount = product.getSeatQuantity();
						prod.productType = ProductType.SEAT;

						seatProducts.add(prod);
					}else if (product.getType().equals("bottle")){
						Product prod = new Product();
						prod.productId = product.getProductId();
						prod.bottleCount = product.getBottleQuantity();
						prod.seatCount = product.getSeatQuantity();
						prod.productType = ProductType.BOTTLE;

						bottleProducts.add(prod);
					}
				}
			}

			// Ids are listed seats first, then bottles, and all of them go to one store query.
			List<String> idList = new ArrayList<>();
			if (seatProducts != null)
				for (Product item : seatProducts) {
					idList.add(item.productId);
				}
			if (bottleProducts != null)
				for (Product item : bottleProducts) {
					idList.add(item.productId);
				}

			querySkuDetails(idList);
		}else {
			// On failure only the log is written, and the empty view stays.
			DebugLog.logException(ex);
		}
	}
}
