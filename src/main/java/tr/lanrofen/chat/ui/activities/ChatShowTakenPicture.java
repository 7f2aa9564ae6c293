/*
 * Shows a camera picture whose Uri arrives as the "picture_url" extra, after a background task has
 * prepared two JPEG copies of it. PictureProcessingTask reads the EXIF orientation, decodes the
 * image, rotates it and cuts a centred square. It writes the full and square images into a cache
 * subfolder and returns their file Uris. On the main thread, showResult stores the Uris in
 * selectedPictures, hides the progress overlay and loads the full copy into the image view.
 * Pressing OK returns both Uris as "original_picture" and "cropped_picture" with RESULT_OK; every
 * other path ends with RESULT_CANCELED.
 */
package tr.lanrofen.chat.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.privemex.modelclub.R;
import unnamed.DebugLog;
import unnamed.ImageDisplay;

public class ChatShowTakenPicture extends AppCompatActivity implements View.OnClickListener
{
	private ImageView imageView;
	/**
	 * Stays null until showResult receives exactly two Uris, so pressing OK before processing ends
	 * returns RESULT_CANCELED. Index 0 holds the full image and index 1 the square crop.
	 */
	private List<Uri> selectedPictures = null;
	private RelativeLayout progressLayout;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_take_photo_layout);

		ActionBar actionBar = getSupportActionBar();

		Button okButton     = findViewById(R.id.btn_chat_take_photo_ok_button);
		Button cancelButton = findViewById(R.id.btn_chat_take_photo_cancel_button);

		imageView = findViewById(R.id.iv_chat_take_photo_image);

		progressLayout = findViewById(R.id.ly_chat_take_photo_progress_bar_layout);

		if(actionBar != null)
		{
			actionBar.hide();
		}

		// Overlay clicks match neither id in onClick, so they only call finish without setting a
		// result.
		progressLayout.setOnClickListener(this);

		// The same Uri is later read through getPath by ExifInterface, so it has to point to a
		// real file path.
		Uri cameraImageUri = this.getIntent().getParcelableExtra("picture_url");

		okButton.setOnClickListener(this);

		cancelButton.setOnClickListener(this);

		PictureProcessingTask pictureProcessingTask = new PictureProcessingTask(cameraImageUri);

		pictureProcessingTask.execute();

		progressLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.btn_chat_take_photo_ok_button)
		{
			if(selectedPictures != null)
			{
				Intent resultData = new Intent();
				resultData.putExtra("original_picture", selectedPictures.get(0));
				resultData.putExtra("cropped_picture",  selectedPictures.get(1));

				setResult(Activity.RESULT_OK, resultData);
			}
			else
			{
				setResult(Activity.RESULT_CANCELED);
			}
		}
		else if(view.getId() == R.id.btn_chat_take_photo_cancel_button)
		{
			setResult(RESULT_CANCELED);
		}

		// Every click that reaches onClick closes the activity, including clicks on the progress
		// overlay.
		finish();
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);

		super.onBackPressed();
	}

	class PictureProcessingTask extends AsyncTask<Void, Void, List<Uri>>
	{
		private Uri sourceUri;

		public PictureProcessingTask(Uri sourceUri)
		{
			this.sourceUri = sourceUri;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressLayout.setVisibility(View.VISIBLE);
		}

		protected List<Uri> saveResizedPictures(Void... params)
		{
			int rotation = 0;

			try
			{
				ExifInterface exifInterface = new ExifInterface(this.sourceUri.getPath());
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				// Flip, transpose and normal orientation values fall through and leave rotation at
				// 0.
				switch(orientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:

						rotation = 90;

						break;

					case ExifInterface.ORIENTATION_ROTATE_180:

						rotation = 180;

						break;

					case ExifInterface.ORIENTATION_ROTATE_270:

						rotation = 270;

						break;
				}
			}
			catch(IOException e)
			{
				// unreadable EXIF data: keep the picture unrotated
			}

			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				InputStream           imgStream =  getContentResolver().openInputStream(this.sourceUri);

				// This bounds-only pass fills outWidth and outHeight without allocating pixels; it
				// uses up the stream, so the full decode opens a new one.
				options.inJustDecodeBounds = true;
				options.inDither           = true;
				options.inPreferredConfig  = Bitmap.Config.ARGB_8888;//optional

				BitmapFactory.decodeStream(imgStream, null, options);
				imgStream.close();

				// A value of -1 means the header could not be decoded; the null result makes
				// showResult cancel the activity.
				if(options.outWidth == -1 || options.outHeight == -1)
				{
					return null;
				}

				int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

				options = new BitmapFactory.Options();

				// With 1.0 the sample size is floor 1, and highestOneBit gives 1, so the image is
				// decoded at full resolution.
				options.inSampleSize = calculateSampleSize(1.0);
				options.inDither        = true; //optional
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional

				// If this decode returns null, both helpers pass null through, compress then
				// throws, and the catch below makes the method return null.
				Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(this.sourceUri), null, options);

				bitmap = this.rotateBitmap(bitmap, rotation);

				Bitmap croppedBitmap = cropToSquare(bitmap);

				File imagesDir = new File(getExternalCacheDir() + "/sharePictureDir");

				if(imagesDir.exists())
				{
					imagesDir.delete();
				}

				imagesDir.mkdirs();

				// Both names come from the clock and may share a millisecond; the "x" suffix keeps
				// the two files distinct.
				File imageFile   = new File(imagesDir, System.currentTimeMillis() + ".spf");
				File imageFileX2 = new File(imagesDir, System.currentTimeMillis() + "x.spf");

				imageFile.createNewFile();
				imageFileX2.createNewFile();

				FileOutputStream fos   = new FileOutputStream(imageFile);
				FileOutputStream fosX2 = new FileOutputStream(imageFileX2);

				// The full image is written at JPEG quality 50 and the square crop at 30.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fosX2);

				fos.flush();
				fosX2.flush();

				fos.close();
				fosX2.close();

				// Only the file Uris leave this method, so both bitmaps are released once they are
				// written.
				bitmap.recycle();
				croppedBitmap.recycle();

				List<Uri> points = new ArrayList<Uri>();

				points.add(Uri.fromFile(imageFile));
				points.add(Uri.fromFile(imageFileX2));

				return points;
			}
			catch(OutOfMemoryError | Exception exception)
			{
				DebugLog.logException(exception);
			}
			finally
			{
				System.gc();
			}

			return null;
		}

		private int calculateSampleSize(double totalPixels)
		{
			// Rounds down to a power of two, for example 5.7 gives 5 and then 4, while 0.5 gives
			// 0, which the check below turns into 1.
			int calculatedSampleSize = (int) Math.floor(totalPixels);

			calculatedSampleSize = Integer.highestOneBit(calculatedSampleSize);

			if(calculatedSampleSize == 0)
			{
				calculatedSampleSize = 1;
			}

			return calculatedSampleSize;
		}

		public Bitmap rotateBitmap(Bitmap source, int angle)
		{
			if(angle == 0 || source == null)
			{
				return source;
			}

			Matrix matrix = new Matrix();

			// The rotation pivots on the centre; for 90 or 270 degrees createBitmap returns a
			// bitmap with width and height swapped.
			matrix.setRotate(angle, (float) source.getWidth() / 2, (float) source.getHeight() / 2);

			try
			{
				Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

				// createBitmap can hand back the same instance, so the source is recycled only
				// when a new bitmap was made.
				if(source != rotatedBitmap)
				{
					source.recycle();

					source = rotatedBitmap;
				}
			}
			catch(OutOfMemoryError ex)
			{
				// not enough memory: keep the unrotated bitmap
			}

			return source;
		}

		public Bitmap cropToSquare(Bitmap source)
		{
			if(source == null)
			{
				return source;
			}

			int imageWidth  = source.getWidth();
			int imageHeight = source.getHeight();

			int offsetX = 0;
			int offsetY = 0;

			// For 4000x3000, offsetX = 500 and the crop is 3000x3000 from the middle; a square
			// image takes the else branch with offset 0.
			if(imageWidth > imageHeight)
			{
				offsetX    = (imageWidth - imageHeight) / 2;
				imageWidth = imageHeight;
			}
			else
			{
				offsetY     = (imageHeight - imageWidth) / 2;
				imageHeight = imageWidth;
			}

			try
			{
				return Bitmap.createBitmap(source, offsetX, offsetY, imageWidth, imageHeight);
			}
			catch(OutOfMemoryError | Exception ex)
			{
				DebugLog.logException(ex);

				// On failure the uncropped bitmap is returned in place of the square one.
				return source;
			}
		}

		@Override
		protected List<Uri> doInBackground(Void... params)
		{
			return saveResizedPictures(params);
		}

		protected void showResult(List<Uri> savedFilesUriList)
		{
			super.onPostExecute(savedFilesUriList);

			progressLayout.setVisibility(View.INVISIBLE);

			// Any other result, null or a list of the wrong size, cancels the activity in the else
			// branch.
			if(savedFilesUriList != null && savedFilesUriList.size() == 2)
			{
				selectedPictures = new ArrayList<Uri>();

				selectedPictures.addAll(savedFilesUriList);

				// Shows the full image; when ImageDisplay reports onFinished, the activity ends
				// with RESULT_CANCELED.
				new ImageDisplay(imageView, selectedPictures.get(0).toString(), R.drawable.chat_image_place_holder, R.drawable.chat_image_place_holder, R.drawable.chat_image_place_holder, false, false, false, false, null, null).loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>()
				{
					@Override
					public void onFinished(View childView)
					{
						setResult(Activity.RESULT_CANCELED);

						finish();
					}

					@Override
					public void onResult(String url, View view, Bitmap loaded)
					{

					}
				});
			}
			else
			{
				setResult(Activity.RESULT_CANCELED);

				finish();
			}
		}

		@Override
		protected void onPostExecute(List<Uri> savedFilesUriList)
		{
			this.showResult(savedFilesUriList);
		}
	}

}
