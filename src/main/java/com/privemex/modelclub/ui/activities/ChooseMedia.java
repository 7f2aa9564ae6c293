/*
 * Lets the user pick a photo or video for the caller, either by taking a new photo with the camera
 * or by choosing from a grid of device media read from MediaStore. onCreate reads the media type
 * from the launching intent and starts the permission check. Once every permission is held,
 * requestMediaPermissions launches the camera if needed and builds the grid, and onResume fills
 * the grid for the gallery types. Items flagged cached (loadVideos sets this on every video) go to
 * VideoPreview, and that screen's result is passed straight back. Photos and camera captures go
 * through a crop screen, and when it completes selectedMedia is returned under "extra_media".
 * captureUri and selectedMedia carry state from the launch of a child screen to the handling of
 * its result.
 */
package com.privemex.modelclub.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.privemex.modelclub.R;
import com.privemex.sc.D129523;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.UserRepository;
import unnamed.CropIntentBuilder;
import unnamed.DebugLog;
import unnamed.GridItemAdapter;
import unnamed.MediaItem;
import unnamed.RecyclerItemClickListener;

public class ChooseMedia extends Activity {
    private RecyclerView mediaList;
    private GridItemAdapter adapter;
    /**
     * The item picked from the grid or built from a camera capture. It is kept across the crop
     * round trip so the request 5 result can return it.
     */
    private MediaItem selectedMedia;

    // 1 = photo capture, 2 = photos, 3 = videos, 4 = photos and videos
    private int mediaType = 1;
    /**
     * Content URI given to the camera as its output file. It is saved in onSaveInstanceState so
     * the capture can still be read if the activity is recreated while the camera runs. A non-null
     * value also stops requestMediaPermissions from launching the camera again.
     */
    private Uri captureUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_media);

        if(savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("capture_uri");
        }

        try {
            // Uses the same extra key that ChooseMediaDialog writes. If the extra is missing or
            // the read fails, the default 1 (camera capture) is kept.
            mediaType = getIntent().getIntExtra(D129523.lookup(2), 1);
        }catch (Exception ex){ DebugLog.logException(ex); }

        // Camera launch and grid setup only happen from inside the permission check, once nothing
        // is missing.
        requestMediaPermissions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capture_uri", captureUri);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Camera mode (1) never fills the grid. Gallery items are reloaded on every resume, so
        // media added while the screen was away shows up. If setupMediaList hasn't run yet,
        // mediaList is null and the adapter is created but not attached.
        if(mediaType != 1) {
            // load gallery items for the selected type
            adapter = new GridItemAdapter(loadMediaItems());

            if(mediaList != null){ mediaList.setAdapter(adapter); }
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        try{
            // Cancelled or failed results are ignored, and the screen stays open. Any exception
            // while handling a result is logged.
            if(resultCode == RESULT_OK){
                // Request 323 comes back from VideoPreview. A non-null result intent is forwarded
                // unchanged to this screen's caller.
                if(reqCode == 323){
                    if(data == null) { return; }

                    setResult(RESULT_OK, data);
                    finish();
                }else if(reqCode == 5){
                    Intent intent = new Intent();
                    intent.putExtra("extra_media", selectedMedia);
                    setResult(RESULT_OK, intent);
                    finish();
                }else if(reqCode == 1){
                    selectedMedia = new MediaItem();
                    selectedMedia.setCached(false);
                    selectedMedia.setUrl(captureUri.toString());
                    selectedMedia.setEndTime(System.currentTimeMillis());
                    startCrop(selectedMedia, 3, 4, true);
                }
            }
        }catch (Exception ex){ DebugLog.logException(ex); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 234 is the code requestMediaPermissions sends. Any denied permission closes the screen.
        // If all were granted, the check runs again, now finds nothing missing, and goes on to the
        // camera or grid. An empty grantResults array counts as granted and simply repeats the
        // request.
        if(requestCode == 234) {
            boolean granted = true;
            if(grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        granted = false;
                    }
                }
            }
            if(granted) { requestMediaPermissions(); }
        }else{
            // Any other request code also re-runs the check.
            requestMediaPermissions();
        }
    }

    /*
    *
    * METHOD TO REQUEST THE PERMISSION TO ACCESS CAMERA AND MEDIA STORAGE
    *
    * */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMediaPermissions() {
        List<String> permList = new ArrayList<>();

        // Below Android M permissions are granted at install time. The list then stays empty and
        // the method goes straight to the camera and grid step.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.CAMERA);
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if(permList.size() > 0){
            // Copies the missing permissions into an array. For example, if camera and audio are
            // missing, a two-element request is sent.
            String[] permissions = new String[permList.size()];
            for(int i=0; i<permList.size(); i++) {
                permissions[i] = permList.get(i);
            }

            ActivityCompat.requestPermissions(this, permissions, 234);
        }else {
            // launch camera if set
            if (mediaType == 1 && captureUri == null) {
                launchCamera();
            }

            // The grid is set up in every mode, including camera mode, where onResume never gives
            // it items.
            setupMediaList();
        }
    }

    /*
    *
    * THIS METHOD LOADS THE CAMERA INTENT TO CAPTURE AN IMAGE
    * */
    private void launchCamera() {
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The output file in the external storage root is named "tmp_avatar_" plus the current
        // milliseconds. It is exposed through a FileProvider content URI so the camera app can
        // write to it.
        captureUri = FileProvider.getUriForFile(ChooseMedia.this, "com.privemex.supportgirls.provider", new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

        DebugLog.error(captureUri.toString());

        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        camIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Lets the receiving camera app open the content URI.
        camIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            camIntent.putExtra(D129523.lookup(3), true);
            // The result arrives as request 1. If no app handles image capture, the exception is
            // logged and the screen closes.
            startActivityForResult(camIntent, 1);
        } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
            finish();
        }
    }

    /*
    *
    * THIS METHOD HELPS TO PREPARE MEDIA ITEMS FOR DISPLAY
    * */
    private void setupMediaList() {
        mediaList = findViewById(R.id.rv_media_list);
        mediaList.setFocusable(true);
        mediaList.setHasFixedSize(true);
        mediaList.setPadding(0, 0, 0, 0);

        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        mediaList.setLayoutManager(layoutManager);

        // Image loading pauses while the list is dragged or settling and resumes once it is idle.
        // Thumbnails therefore load only for rows that come to rest on screen.
        mediaList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState){
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();

                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        mediaList.addOnItemTouchListener(new RecyclerItemClickListener(ChooseMedia.this, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int postion) {
                try{
                    // Clicks read from the adapter built in onResume. Until one exists, clicks do
                    // nothing.
                    if(adapter != null){
                        selectedMedia = adapter.getItem(postion);

                        // Cached items (videos) go to VideoPreview with the minimum and maximum
                        // video durations from the user settings. The result comes back as request
                        // 323.
                        if(selectedMedia.isCached()){
                            Intent prev = new Intent(ChooseMedia.this, VideoPreview.class);
                            prev.putExtra("extra_media", selectedMedia);
                            prev.putExtra("extra_video_min_duration", UserRepository.getInstance().getSettings().getVideoMinDuration());
                            prev.putExtra("extra_video_max_duration", UserRepository.getInstance().getSettings().getVideoMaxDuration());
                            startActivityForResult(prev, 323);
                        }else if(!selectedMedia.isCached()){
                            DebugLog.error(selectedMedia.getUrl());
                            // Photos go to a 3:4 crop that is not flagged as coming from the
                            // camera.
                            startCrop(selectedMedia, 3, 4, false);
                        }
                    }
                }catch (Exception ex){ DebugLog.logException(ex); }
            }
        }));
    }

    private void startCrop(MediaItem item, int xRatio, int yRatio, boolean fromCamera) {
        // Every crop writes to one fixed file in the app cache directory, so each crop overwrites
        // the previous output.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), D129523.lookup(4)));

        // The item points at the output before the crop starts, so it is ready to return when
        // request 5 completes.
        item.setPath(outputUri.toString());

        // Output size is each ratio part times 200. For example, 3:4 gives 600 by 800 pixels.
        CropIntentBuilder builder = new CropIntentBuilder(xRatio, yRatio, (xRatio * 200), (yRatio * 200), outputUri);
        builder.setOutlineColor(0xFF03A9F4);
        builder.setInputUri(item.toUri());
        builder.setFromCamera(fromCamera);
        builder.setFaceDetection(false);


        startActivityForResult(builder.toIntent(ChooseMedia.this), 5);
    }

    /**
     * Merges photos and videos, newest first.
     */
    private List<MediaItem> loadMediaItems() {
        List<MediaItem> imageList = new ArrayList<>();
        List<MediaItem> videoList = new ArrayList<>();

        // Type 2 loads only photos, 3 only videos and 4 both. Any other value, including 1, gives
        // an empty list.
        if(mediaType == 2 || mediaType == 4) {
            imageList = loadImages();
        }

        if (mediaType == 3 || mediaType == 4){
            videoList = loadVideos();
        }

        List<MediaItem> mediaList = new ArrayList<>();

        // This is an insertion by endTime, newest first. Each item goes before the first entry it
        // is strictly newer than, otherwise at the end. Equal times keep arrival order: inserting
        // 50 into [90, 50, 10] stops at 10 and lands at index 2. The cost grows with the square of
        // the item count.
        for(MediaItem mediaItem : imageList) {
            int position = -1;

            for(int i=0; i<mediaList.size(); i++) {
                MediaItem temp = mediaList.get(i);

                if(mediaItem.getEndTime() > temp.getEndTime()) {
                    position = i;
                    break;
                }
            }

            if(position != -1) {
                mediaList.add(position, mediaItem);
            }else{
                mediaList.add(mediaItem);
            }
        }

        // Videos merge into the same list by the same rule. Photos are ordered by DATE_MODIFIED
        // and videos by DATE_ADDED, so a video goes ahead of a photo only when its added time is
        // strictly greater.
        for(MediaItem mediaItem: videoList) {
            int position = -1;

            for (int i = 0; i < mediaList.size(); i++) {
                MediaItem temp = mediaList.get(i);

                if (mediaItem.getEndTime() > temp.getEndTime()) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                mediaList.add(position, mediaItem);
            } else {
                mediaList.add(mediaItem);
            }
        }

        return mediaList;
    }

    private List<MediaItem> loadVideos(){
        // Queries every video on external storage in no particular order. Each row becomes a
        // cached item with the file path as URL, DATE_ADDED as endTime, and duration, width and
        // height read from the file itself.
        List<MediaItem> result = new ArrayList<>();

        try {
            String[] projection = { MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED};

            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            Cursor cursor = getContentResolver().query(videoUri,
                    projection, null,
                    null, null);

            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);

            while (cursor.moveToNext()) {
                // One retriever per row, released in finally even when parsing fails. A row whose
                // file can't be opened, or whose duration or size metadata is missing or
                // non-numeric, throws and is skipped.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try{
                    retriever.setDataSource(cursor.getString(dataColumn));

                    MediaItem item = new MediaItem();
                    item.setCached(true);
                    item.setUrl(cursor.getString(dataColumn));
                    item.setEndTime(Long.parseLong(cursor.getString(dateAddedColumn)));
                    // startTime holds the duration in milliseconds as reported by
                    // METADATA_KEY_DURATION.
                    item.setStartTime(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    item.setWidth(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    item.setHeight(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));

                    result.add(item);
                }catch (Exception ex){ DebugLog.logException(ex); }
                finally {
                    try { retriever.release(); } catch (Exception ex) { DebugLog.logException(ex); }
                }
            }

            cursor.close();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        return result;
    }

    private List<MediaItem> loadImages() {
        // Same query pattern for images. Each row becomes a non-cached item with DATE_MODIFIED as
        // endTime and no metadata read.
        List<MediaItem> result = new ArrayList<>();

        try{
            String[] projection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int columnIndexFolderName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

            while (cursor.moveToNext()) {
                MediaItem item = new MediaItem();
                item.setCached(false);
                item.setUrl(cursor.getString(columnIndexData));
                item.setEndTime(Long.parseLong(cursor.getString(dateAddedColumn)));

                result.add(item);
            }

            cursor.close();
        }catch (Exception ex){ DebugLog.logException(ex); }

        return result;
    }
}
