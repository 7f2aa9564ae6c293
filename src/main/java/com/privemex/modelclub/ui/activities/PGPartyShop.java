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

import unnamed.AppConfig;
import unnamed.BillingClient;
import unnamed.BillingFlowParams;
import unnamed.BillingListener;
import unnamed.BillingSetupListener;
import unnamed.ClubUser;
import unnamed.CountedListCallback;
import unnamed.JsonHttpClient;
import unnamed.JsonMapper2;
import unnamed.Logger;
import unnamed.PairInfo;
import unnamed.PairRecord;
import unnamed.ParseManager;
import unnamed.Purchase;
import unnamed.PurchaseListener;
import unnamed.SearchParams;
import unnamed.SkuDetail;

public class PGPartyShop extends Activity implements View.OnClickListener, PurchaseListener, BillingListener, PairRecord
{
	private ClubUser session;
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
	private Product selectedProduct = null;

	private BillingClient billingClient;
	private List<Product> seatProducts;
	private List<Product> bottleProducts;
	private ParseSettings settings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2131427512);

		session = ParseManager.getInstance().getCachedUser();
		ImageView btnBack = (ImageView) findViewById(R.id.pgPartyShopBtnBack);
		ImageView imgLogo = (ImageView) findViewById(R.id.pgPartyShopImgLogo);
		TextView tvTitle = (TextView) findViewById(R.id.pgPartyShopTvTitle);
		TextView tvSubtitle = (TextView) findViewById(R.id.pgPartyShopTvSubtitle);
		bottleCountView = (TextView) findViewById(R.id.pgPartyShopTvMySeats);
		seatCountView = (TextView) findViewById(R.id.pgPartyShopTvSeats);
		TextView tvParties = (TextView) findViewById(R.id.pgPartyShopTvParties);
		firstBottleName = (TextView) findViewById(R.id.pgPartyShopTvNote1);
		secondBottleName = (TextView) findViewById(R.id.pgPartyShopTvNote2);
		seatName = (TextView) findViewById(R.id.pgPartyShopTvNote3);
		firstBottlePrice = (TextView) findViewById(R.id.pgPartyShopTvPgs1);
		secondBottlePrice = (TextView) findViewById(R.id.pgPartyShopTvPgs2);
		seatPrice = (TextView) findViewById(R.id.pgPartyShopTvPgs3);
		TextView tvDollar = (TextView) findViewById(R.id.pgPartyShopTvDollar);
		TextView tvPrice = (TextView) findViewById(R.id.pgPartyShopTvPrice);
		firstBottleLayout = (RelativeLayout) findViewById(R.id.pgPartyShopLayItem1);
		secondBottleLayout = (RelativeLayout) findViewById(R.id.pgPartyShopLayItem2);
		seatLayout = (RelativeLayout) findViewById(R.id.pgPartyShopLayItem3);
		loadedLayout = (RelativeLayout) findViewById(R.id.pgPartyShopLayInfo);
		loadingLayout = (RelativeLayout) findViewById(R.id.pgPartyShopLayLoading);
		contentScroll = (ScrollView) findViewById(R.id.pgPartyShopScrollContent);
		emptyLayout = (RelativeLayout) findViewById(R.id.pgPartyShopLayEmpty);


		btnBack.setColorFilter(ContextCompat.getColor(this, 2131099896));
		imgLogo.setColorFilter(ContextCompat.getColor(this, 2131099896));

		tvTitle.setTypeface(AppConfig.getInstance().getHelveticaLightFont());
		tvSubtitle.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		bottleCountView.setTypeface(AppConfig.getInstance().getHelveticaLightFont());
		tvParties.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		seatCountView.setTypeface(AppConfig.getInstance().getHelveticaLightFont());
		firstBottleName.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		secondBottleName.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		seatName.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		firstBottlePrice.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		secondBottlePrice.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		seatPrice.setTypeface(AppConfig.getInstance().getRobotoCondensedLightFont());
		tvDollar.setTypeface(AppConfig.getInstance().getHelveticaLightFont());
		tvPrice.setTypeface(AppConfig.getInstance().getHelveticaLightFont());

		btnBack.setOnClickListener(this);
		firstBottleLayout.setOnClickListener(this);
		secondBottleLayout.setOnClickListener(this);
		seatLayout.setOnClickListener(this);


		loadedLayout.setVisibility(View.INVISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		session.fetchUser(this);

		contentScroll.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);

		if ( (settings = ParseManager.getInstance().getSettings()) != null ) {
			billingClient = BillingClient
					.a(PGPartyShop.this)
					.a(PGPartyShop.this)
					.a();
			billingClient.a(new BillingSetupListener() {
				@Override
				public void a(int resultCode)
				{
					if (resultCode == 0) loadProducts();
				}

				@Override
				public void a()
				{
					try{ emptyLayout.setVisibility(View.VISIBLE); } catch (Exception e){ Logger.logException(e); }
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


	@Override
	public void onUserFetched(String parseUserId, PairInfo pairInfo, ParseException ex)
	{
		try
		{
			loadingLayout.setVisibility(View.GONE);

			if (ex == null){
				bottleCountView.setText(String.format(Locale.US, "%d", session.getBottleCount()));
				seatCountView.setText(String.format(Locale.US, "%d", session.getSeatCount()));

				loadedLayout.setVisibility(View.VISIBLE);
			}else{
				Logger.logException(ex);
			}
		}
		catch (Exception e){ Logger.logException(e); }
	}


	@Override
	public void onClick(View v)
	{
		try
		{
			switch (v.getId()){
				case R.id.pgPartyShopBtnBack:{ finish(); break; }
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
		} catch (Exception e) { Logger.logException(e); }
	}

	@Override
	public void a(int responseCode, @Nullable List<Purchase> purchases) {
		try
		{
			if (responseCode == 0 && purchases != null) {
				for (final Purchase purchase : purchases) {
					Logger.error(purchase.f());
					Logger.error(purchase.e());
					Logger.error(purchase.a());
					Logger.error(purchase.toString());


					String tempJsonObj = new JsonMapper2().toJson(purchase);
					Logger.error(tempJsonObj);


					String transactionReceipt = "{\"Json\":" + purchase.toString().substring(16) + "}";
					Logger.error(transactionReceipt);

					selectedProduct.receipt = Base64.encodeToString(transactionReceipt.getBytes(), Base64.DEFAULT);
					Logger.error(selectedProduct.receipt);

					//Send Request to Server and consume it
					consumePurchase(purchase.d());
				}
			}else if (responseCode == 1 ){
				Logger.error("User canceled the process");
				selectedProduct = null;
			}else{
				selectedProduct = null;
			}
		}
		catch (Exception ex){ Logger.logException(ex); }
	}

	@Override
	public void a(int responseCode, String purchaseToken)
	{
		if (responseCode == 0){
			selectedProduct.purchaseToken = purchaseToken;

			loadingLayout.setVisibility(View.VISIBLE);
			new SendReceiptTask(selectedProduct).execute();
		}

		selectedProduct = null;
	}


	private void startPurchase(String productId){
		BillingFlowParams flowParams = BillingFlowParams
				.h()
				.a(productId)
				.b("inapp")
				.a();
		billingClient.a(PGPartyShop.this, flowParams);
	}

	private void consumePurchase(String purchaseToken){
		billingClient.a(purchaseToken, PGPartyShop.this);
	}


	private void loadProducts()
	{
		if (isFinishing()) return;

		try
		{
			ParseQuery<ParseAndroidProduct> query = ParseAndroidProduct.createQuery();
			query.whereEqualTo("isActive", true);
			query.orderByAscending("order");

			query.findInBackground(new FindCallback() {
				@Override
				public void done(Object objects, Throwable throwable) {
					handleProducts((List<ParseAndroidProduct>) objects, (ParseException) throwable);
				}
			});
		}catch (Exception ex){ Logger.logException(ex); }
	}

	private void querySkuDetails(List<String> skuList)
	{
		if (isFinishing()) return;

		try
		{
			for (String type: skuList){
				Logger.error("SKU: " + type);
			}

			SearchParams.Builder builder = SearchParams.builder();
			builder
					.withCategoryIds(skuList)
					.withQuery("inapp");

			billingClient.a(builder.build(), new CountedListCallback() {
				@Override
				public void a(int responseCode, List<SkuDetail> skuDetails)
				{
					Logger.error("__1__");

					if (responseCode == 0) {
						Logger.error("__2__");

						if (skuDetails != null){
							Logger.error("__3__: " + skuDetails.size());
							for (SkuDetail skuDetail : skuDetails) {
								try
								{
									if (seatProducts != null)
										for (Product product : seatProducts){
											if (skuDetail.a().equals(product.productId)){
												product.localizedPrice = skuDetail.d();
												product.title = skuDetail.b();
											}
										}
									if (bottleProducts != null)
										for (Product product : bottleProducts){
											if (skuDetail.a().equals(product.productId)){
												product.localizedPrice = skuDetail.d();
												product.title = skuDetail.b();
											}
										}
								}catch (Exception ex){ Logger.logException(ex); }
							}

							updateProductViews();
						}
					}
				}
			});
		}catch (Exception ex){ Logger.logException(ex); }
	}

	private void updateProductViews()
	{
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
					firstBottlePrice.setText(String.format(Locale.UK, getString(2131689962), bottleProducts.get(0).bottleCount));
				}
				if (bottleProducts.size() > 1){
					secondBottleLayout.setVisibility(View.VISIBLE);
					secondBottleName.setText(bottleProducts.get(1).title);
					secondBottlePrice.setText(String.format(Locale.UK, getString(2131689962), bottleProducts.get(1).bottleCount));
				}
			}
			if(seatProducts != null && seatProducts.size() > 0) {
				seatLayout.setVisibility(View.VISIBLE);
				seatName.setText(seatProducts.get(0).title);
				seatPrice.setText(String.format(Locale.UK, getString(2131689963), seatProducts.get(0).seatCount));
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

		private Product(){}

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
		private Product product;
		public SendReceiptTask(Product product){
			this.product = product.copy();
		}
		@Override
		protected Void doInBackground(Void... params){
			//Sending the data to our server
			JsonHttpClient client = new JsonHttpClient();
			HashMap<String, String> map = new HashMap<>();
			map.put("userId", ParseManager.getInstance().getCachedUser().getObjectId2());
			map.put("platform", "android");
			map.put("bottlecount", Integer.toString(product.bottleCount));
			map.put("seatcount", Integer.toString(product.seatCount));
			map.put("receipt", product.receipt);
			client.fetchJsonWithParams(settings.getClubberReceiptReleaseUrl(), map, JsonHttpClient.HttpMethod.POST);

			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid){
			super.onPostExecute(aVoid);
			try{ ParseManager.getInstance().getCachedUser().fetchUser(PGPartyShop.this); }catch (Exception ex){ Logger.logException(ex); }
		}
	}

	// Callbacks
	private void handleProducts(List<ParseAndroidProduct> objects, ParseException ex)
	{
		if (ex == null){
			if (seatProducts == null) seatProducts = new ArrayList<>();
			if (bottleProducts == null) bottleProducts = new ArrayList<>();

			seatProducts.clear();
			bottleProducts.clear();

			for (ParseAndroidProduct product: objects){
				if (product != null){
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
			Logger.logException(ex);
		}
	}
}
