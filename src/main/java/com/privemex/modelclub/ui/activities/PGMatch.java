/*
 * Shows the pair identified by the "extra_pair_object_id" intent extra, looked up among the cached
 * user's pairs, with each member's club name and round profile photo, and closes at once when no
 * such pair is found. onCreate sizes the views from the screen width, fills them and records the
 * member of the opposite sex to the viewer in selectedUser. onClick then uses that field: close
 * always finishes, while continue finishes only when selectedUser is set.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParsePair;

import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.UserRepository;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import unnamed.ImageDisplay;

public class PGMatch extends Activity implements View.OnClickListener
{
	private ParsePair pair;
	/**
	 * The pair member shown to the viewer, chosen in onCreate; the continue button checks it.
	 */
	private ClubUser selectedUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_pg_match);

		ImageView imgLike = findViewById(R.id.pgMatchImgLike);
		ImageView imgClose = findViewById(R.id.pgMatchImgClose);
		TextView tvTitle = findViewById(R.id.pgMatchTvTitle);
		TextView tvSubtitle = findViewById(R.id.pgMatchTvSubtitle);
		RelativeLayout layImages = findViewById(R.id.pgMatchLayImages);
		ImageView imgFemale = findViewById(R.id.pgMatchImgFemale);
		ImageView imgMale = findViewById(R.id.pgMatchImgMale);
		TextView tvFemale = findViewById(R.id.pgMatchTvFemale);
		TextView tvMale = findViewById(R.id.pgMatchTvMale);
		Button btn = findViewById(R.id.pgMatchBtnContinue);

		imgLike.setColorFilter(ContextCompat.getColor(this, R.color.match_like_tint));
		imgClose.setColorFilter(ContextCompat.getColor(this, R.color.match_close_tint));

		tvTitle.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
		tvSubtitle.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
		tvFemale.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		tvMale.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
		btn.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

		imgClose.setOnClickListener(this);
		btn.setOnClickListener(this);

		// Sizes use thirteenths of the screen width. For a width of 1080, part is about 83.08, so
		// the image row is 747 wide and each photo is 332 by 332.
		float part = (float)AppSettings.screenWidth/13f;

		ViewGroup.LayoutParams params = layImages.getLayoutParams();
		params.width = (int) (9f * part);
		layImages.setLayoutParams(params);

		ViewGroup.LayoutParams params2 = imgFemale.getLayoutParams();
		params2.width = (int) (4f * part);
		params2.height = (int) (4f * part);
		imgFemale.setLayoutParams(params2);

		ViewGroup.LayoutParams params3 = imgMale.getLayoutParams();
		params3.width = (int) (4f * part);
		params3.height = (int) (4f * part);
		imgMale.setLayoutParams(params3);



		// getStringExtra returns null when the extra is absent, so both null and empty skip the
		// lookup and leave pair null.
		String pairId = "";
		try { pairId = getIntent().getStringExtra("extra_pair_object_id"); }
		catch (Exception ex) { DebugLog.logException(ex); }
		if (pairId != null && !pairId.isEmpty()){
			pair = UserRepository.getInstance().getCachedUser().findPairById(pairId);
		}

		// The return is needed because everything below dereferences pair.
		if (pair == null){
			finish(); return;
		}

		// A missing side stays null, so its name is blanked and no image request is made for it.
		ClubUser maleUser = (pair.getMale() != null)?new ClubUser(pair.getMale()):null;
		ClubUser femaleUser = (pair.getFemale() != null)?new ClubUser(pair.getFemale()):null;

		if (maleUser != null)
			tvMale.setText(maleUser.getClubName());
		else
			tvMale.setText("");
		if (femaleUser != null)
			tvFemale.setText(femaleUser.getClubName());
		else
			tvFemale.setText("");

		// A female viewer selects the male member; any other viewer selects the female member.
		if (UserRepository.getInstance().getCachedUser().isFemale())
			selectedUser = maleUser;
		else
			selectedUser = femaleUser;


		if (maleUser != null){
			// The corner radius is half the photo side, about 166 for a 332 photo, so the picture
			// is drawn as a circle; the placeholder is shown while loading and on failure.
			ImageDisplay request = new ImageDisplay(imgMale, maleUser.getProfileImageUrl(), R.drawable.pg_match_photo_placeholder, R.drawable.pg_match_photo_placeholder, R.drawable.pg_match_photo_placeholder, false, true, false, true, null, new RoundedBitmapDisplayer((int)(4f * part / 2f)));
			request.load();
		}
		if (femaleUser != null){
			ImageDisplay request = new ImageDisplay(imgFemale, femaleUser.getProfileImageUrl(), R.drawable.pg_match_photo_placeholder, R.drawable.pg_match_photo_placeholder, R.drawable.pg_match_photo_placeholder, false, true, false, true, null, new RoundedBitmapDisplayer((int)(4f * part / 2f)));
			request.load();
		}
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId()){
			case R.id.pgMatchImgClose:{
				finish();
				break;
			}
			case R.id.pgMatchBtnContinue:{
				// With no selectedUser the press leaves the screen open.
				try { if (selectedUser != null) finish(); }
				catch (Exception ex) { DebugLog.logException(ex); }
				break;
			}
		}
	}
}
