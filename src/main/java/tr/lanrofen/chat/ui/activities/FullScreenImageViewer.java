/*
 * Shows one image full screen in a TouchImageView, loading it from the URL passed as the
 * "full_screen_image_url" extra. A progress overlay stays visible until ImageDisplay reports back.
 * The overlay is stored as the image view's tag, so the load callbacks reach it through the view
 * they receive. The button closes the screen.
 */
package tr.lanrofen.chat.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import tr.lanrofen.utils.customui.TouchImageView;

import com.privemex.modelclub.R;
import unnamed.DebugLog;
import unnamed.ImageDisplay;

public class FullScreenImageViewer extends AppCompatActivity implements View.OnClickListener
{
	private RelativeLayout progressLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_full_screen_image_viewer);

		ActionBar actionBar = getSupportActionBar();

		Button okButton     = findViewById(R.id.btn_chat_full_screen_image_viewer_button);
		progressLayout      = findViewById(R.id.ly_chat_full_screen_image_viewer_progress_bar_layout);
		TouchImageView imageView = findViewById(R.id.iv_chat_full_screen_image_viewer_image_view);

		if(actionBar != null)
		{
			actionBar.hide();
		}

		// getStringExtra returns null when the extra is absent, so this empty default is replaced
		// by null in that case.
		String imageUrl = "";

		try
		{
			imageUrl = this.getIntent().getStringExtra("full_screen_image_url");
		}
		catch(Exception ex)
		{
			DebugLog.logException(ex);
		}

		okButton.setOnClickListener(this);
		progressLayout.setOnClickListener(this);

		progressLayout.setVisibility(View.VISIBLE);

		imageView.setTag(progressLayout);

		new ImageDisplay(imageView, imageUrl, R.drawable.chat_image_place_holder, R.drawable.chat_image_place_holder, R.drawable.chat_image_place_holder, true, false, false, false, null, null).loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>()
		{
			@Override
			public void onFinished(View view)
			{
				try
				{
					RelativeLayout progressLayout = (RelativeLayout) view.getTag();
					progressLayout.setVisibility(View.INVISIBLE);

					// Hides the overlay first, then closes the viewer when ImageDisplay reports
					// onFinished.
					finish();
				}
				catch(Exception ex)
				{
					DebugLog.logException(ex);
				}
			}

			@Override
			public void onResult(String url, View view, Bitmap loaded)
			{
				// A non-empty URL with no bitmap returns early and keeps the overlay visible; a
				// null or empty URL, or a loaded bitmap, hides it.
				if(url != null && !url.isEmpty() && loaded == null)
				{
					return;
				}

				try
				{
					RelativeLayout progressLayout = (RelativeLayout) view.getTag();
					progressLayout.setVisibility(View.INVISIBLE);
				}
				catch(Exception ex)
				{
					DebugLog.logException(ex);
				}
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		// Overlay clicks reach this method too, but they match no id and are ignored.
		if(view.getId() == R.id.btn_chat_full_screen_image_viewer_button)
		{
			finish();
		}
	}
}
