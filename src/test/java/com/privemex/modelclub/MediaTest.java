/*
 * Robolectric tests that drive the media screens end to end against a Parse backend. In them, a
 * female member records and uploads a verification video, another member watches an approved one
 * muted, a device photo is picked and cropped into a profile photo, a device video is trimmed with
 * a range seek bar, and the preview and popup screens play or download a clip. Every test signs up
 * its own member through member(), which logs out first, so no user is shared between tests.
 * Screens are chained by reading the next started intent and building that activity from it. Each
 * finished screen's result is then fed back to its starter with passResult, innermost first, while
 * deviceMedia and the shadow metadata calls supply the media those screens read.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.show;
import static com.privemex.modelclub.AppTestSupport.type;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.parse.parseclasses.ParseVerification;
import com.android.camera.CropImage;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.ui.activities.ChooseMedia;
import com.privemex.modelclub.ui.activities.ChooseMediaDialog;
import com.privemex.modelclub.ui.activities.EditYourInformation;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.ProfileOthers;
import com.privemex.modelclub.ui.activities.ShowVerificationVideo;
import com.privemex.modelclub.ui.activities.ShowVideoPopup;
import com.privemex.modelclub.ui.activities.ShowVideoPopupD;
import com.privemex.modelclub.ui.activities.TakedVideoPreview;
import com.privemex.modelclub.ui.activities.VideoPreview;
import com.privemex.modelclub.ui.activities.RecordVideo;
import com.privemex.sc.D129523;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tr.lanrofen.utils.rangeseekbar.RangeSeekBar;
import unnamed.ClubUser;
import unnamed.MediaItem;
import unnamed.MediaPlayerManager;
import unnamed.PlayerState;
import unnamed.UserRepository;
import unnamed.MediaLoadTask;
import unnamed.TaskEvent;
import unnamed.TaskListener;
import unnamed.VideoUploadDialog;

/** Video verification, verification videos, picking, cropping and trimming media, and the other media screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so whatever ParseTestReset clears here does not carry into the
        // next test.
        ParseTestReset.forgetFacebook();
    }

    /** Signs up a member (name, age, gender flag) and leaves it logged in and cached. */
    private static ParseUser member(String name, boolean female) throws Exception {
        // Logging out first lets one test sign up a second member, as the watching test does with
        // Max after Nina.
        AppTestSupport.logOut();
        ParseUser user = new ParseUser();
        // The nanoTime suffix keeps username and email unique across calls, so repeated sign-ups
        // with the same name do not collide.
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        // Stores the given name, the fixed value 30 and the female flag under keys returned by
        // D129523.lookup.
        user.put(D129523.lookup(14), name);
        user.put(D129523.lookup(18), 30);
        user.put(D129523.lookup(19), female);
        user.signUp();
        // Refreshes the repository's cached user so screens built afterwards see the new member;
        // this is skipped while no repository instance exists.
        if (UserRepository.getInstance() != null) UserRepository.getInstance().refreshCachedUser();
        return user;
    }

    private static File videoFile(String name) throws Exception {
        // Writes a small file in the app cache directory whose bytes differ on each call because
        // of the nanoTime text; its length is what the upload test later compares against.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), ("not really a video " + System.nanoTime()).getBytes());
        return file;
    }

    @Test
    public void femaleMemberRecordsAndSendsHerVerificationVideo() throws Exception {
        ParseUser user = member("Vera", true);
        // Grants camera, audio and storage permissions up front so runtime permission checks in
        // the screens pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an activity with an ACTION_VIDEO_CAPTURE filter in the DEFAULT category, so
        // the package manager can resolve a video capture intent.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Video");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);

        // Home asks a female member without a video once she has opened it often enough (Settings period).
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Cycles pause and resume up to ten times until Home shows the fragment tagged
        // Verification; if it never appears, the lookup below yields null and the test fails on
        // its first use.
        for (int i = 0; i < 10 && home.getSupportFragmentManager().findFragmentByTag("Verification") == null; i++) {
            controller.pause().resume();
        }
        VideoUploadDialog dialog = (VideoUploadDialog) home.getSupportFragmentManager().findFragmentByTag("Verification");
        Button take = dialog.getView().findViewById(R.id.button_take);
        // Waits until the take button is enabled and shows the take-video text, which marks the
        // verification status as loaded.
        waitFor("the verification status", () -> take.isEnabled() && take.getText().toString().equals(home.getString(R.string.text_button_take_video)));
        // Clears intents started earlier so nextStartedActivity returns the one caused by this
        // click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        take.performClick();

        Intent recordIntent = nextStartedActivity("RecordVideo");
        assertEquals(RecordVideo.class.getName(), recordIntent.getComponent().getClassName());
        // Building RecordVideo is enough for it to start the capture intent, which is read next.
        RecordVideo record = Robolectric.buildActivity(RecordVideo.class, recordIntent).setup().get();
        Intent capture = nextStartedActivity("the camera");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File video = videoFile("clip.mp4");
        // Delivers RESULT_OK with the file URI to RecordVideo, as a camera returning the recording
        // would.
        shadowOf(record).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        waitFor("the sent message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(record.getString(R.string.dialog_bad_upload_message), shadowOf(sent).getMessage().toString());
        // Exactly one verification row must exist for this user, neither reviewed nor approved,
        // holding as many bytes as the recorded file.
        List<ParseVerification> rows = ParseQuery.getQuery(ParseVerification.class).whereEqualTo("user", user).find();
        assertEquals(1, rows.size());
        assertTrue(!rows.get(0).isReviewed() && !rows.get(0).isApproved());
        assertEquals(video.length(), rows.get(0).getVideo().getData().length);
        // Confirming the dialog is what lets RecordVideo finish.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("RecordVideo to close", record::isFinishing);
    }

    @Test
    public void memberWatchesAnotherMembersApprovedVerificationVideoMuted() throws Exception {
        ParseUser her = member("Nina", true);
        // Saves a verification for Nina that is already reviewed and approved, with an uploaded
        // clip whose URL the player should receive.
        ParseFile clip = new ParseFile("AVideo.mp4", Files.readAllBytes(videoFile("nina.mp4").toPath()));
        clip.save();
        ParseVerification verification = new ParseVerification();
        verification.setUser(her);
        verification.setVideo(clip);
        verification.setReviewed(true);
        verification.setApproved(true);
        verification.save();

        // Signing up Max logs Nina out, so her profile is viewed by a different member.
        member("Max", false);
        // Settings load asynchronously; the profile screen is built only after they arrive.
        UserRepository.getInstance().fetchSettings();
        waitFor("the settings", () -> UserRepository.getInstance().getSettings() != null);
        // Makes Nina the member that ProfileOthers shows.
        UserRepository.getInstance().setSelectedUser(new ClubUser(her));
        ProfileOthers profile = Robolectric.buildActivity(ProfileOthers.class).setup().get();
        profile.findViewById(R.id.verificationLayout).performClick();
        Intent watch = nextStartedActivity("ShowVerificationVideo");
        assertEquals(ShowVerificationVideo.class.getName(), watch.getComponent().getClassName());

        ShowVerificationVideo screen = Robolectric.buildActivity(ShowVerificationVideo.class, watch).setup().get();
        VideoView videoView = screen.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(videoView);
        // Waits for the video view to reach the START state, then checks that it was given the
        // clip's URL.
        waitFor("the video", () -> shadow.getCurrentVideoState() == ShadowVideoView.START);
        assertEquals(clip.getUrl(), shadow.getVideoURIString());
        MediaPlayer player = new MediaPlayer();
        // The test calls the screen's prepared listener itself with a new player; a left volume of
        // 0 shows that the listener mutes playback.
        shadow.getOnPreparedListener().onPrepared(player);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void memberPicksAPhotoFromTheDeviceCropsItAndSavesItAsProfilePhoto() throws Exception {
        ParseUser me = member("Pia", true);
        // A 300 by 200 PNG written to the cache is the device picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pia.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only a picture is in the media store, so video queries return an empty cursor.
        deviceMedia(picture.getPath(), null);
        EditYourInformation edit = Robolectric.buildActivity(EditYourInformation.class).setup().get();
        edit.findViewById(R.id.editYourImageSourceText).performClick();
        Intent pickIntent = nextStartedActivity("ChooseMediaDialog");
        ChooseMediaDialog pick = Robolectric.buildActivity(ChooseMediaDialog.class, pickIntent).setup().get();
        // Opened from the profile editor, the picker keeps the video choice hidden.
        assertFalse(pick.findViewById(R.id.video_choose).isShown());
        pick.findViewById(R.id.photo_choose).performClick();
        Intent gridIntent = nextStartedActivity("ChooseMedia");
        ChooseMedia grid = Robolectric.buildActivity(ChooseMedia.class, gridIntent).setup().get();
        tapFirst(grid.findViewById(R.id.rv_media_list));

        Intent cropIntent = nextStartedActivity("CropImage");
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
        // Reads the cropped file from the crop intent's EXTRA_OUTPUT URI; it must come out 600 by
        // 800 although the source is 300 by 200.
        Bitmap cropped = BitmapFactory.decodeStream(new FileInputStream(((Uri) cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        assertEquals(600, cropped.getWidth());
        assertEquals(800, cropped.getHeight());
        // Results travel back innermost first: crop to grid, grid to picker, picker to editor, and
        // each step asserts that the sender finished with RESULT_OK.
        passResult(crop, grid, cropIntent);
        passResult(grid, pick, gridIntent);
        passResult(pick, edit, pickIntent);

        // Enters a location, then the action-bar icon saves; the toast text marks completion.
        type(edit.findViewById(R.id.edit_your_info_location), "Lisbon");
        edit.findViewById(R.id.iv_abb_action_icon).performClick();
        waitFor("the save", () -> edit.getString(R.string.dataSaved).equals(ShadowToast.getTextOfLatestToast()));
        // Fetches the user again with the photo pointer included, so the stored image object and
        // its owner field can be checked.
        ParseUser saved = ParseUser.getQuery().include(D129523.lookup(25)).get(me.getObjectId());
        ParseImageObject photo = (ParseImageObject) saved.getParseObject(D129523.lookup(25));
        assertEquals(me.getObjectId(), photo.getParseUser(D129523.lookup(71)).getObjectId());
        // the picture and its cropped cover, as JPEG files (Robolectric's MediaStore hands out stand-in bitmaps)
        for (ParseFile file : new ParseFile[]{photo.getFirstPhoto(), photo.getSecondPhoto()}) {
            assertTrue(file.getUrl().endsWith(".jpg") && file.getData().length > 0);
        }
    }

    @Test
    public void memberTrimsADeviceVideoWithinTheSettingsBounds() throws Exception {
        member("Tia", true);
        File video = videoFile("beach.mp4");
        deviceMedia(null, video.getPath());
        DataSource source = DataSource.toDataSource(video.getPath());
        // Registers shadow metadata for the video path: a 40000 ms duration, a 720 by 1280 size
        // and a 40000 ms media player entry, so the grid and the preview both read a 40 s clip.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(40000, 0));
        // The trim bounds come from the settings, so those must be loaded before the preview
        // opens.
        UserRepository.getInstance().fetchSettings();
        waitFor("the settings", () -> UserRepository.getInstance().getSettings() != null);

        // Opens the picker directly with have_video set to true, then chooses video.
        Intent pickIntent = new Intent(RuntimeEnvironment.getApplication(), ChooseMediaDialog.class).putExtra("have_video", true);
        ChooseMediaDialog pick = Robolectric.buildActivity(ChooseMediaDialog.class, pickIntent).setup().get();
        pick.findViewById(R.id.video_choose).performClick();
        Intent gridIntent = nextStartedActivity("ChooseMedia");
        ChooseMedia grid = Robolectric.buildActivity(ChooseMedia.class, gridIntent).setup().get();
        RecyclerView cells = grid.findViewById(R.id.rv_media_list);
        tapFirst(cells);
        show(grid, "choose-media");
        // The 40000 ms duration is shown as 00:40 in the first cell.
        assertEquals("00:40", ((TextView) cells.getChildAt(0).findViewById(R.id.tv_choose_media_content_duration)).getText().toString());

        Intent previewIntent = nextStartedActivity("VideoPreview");
        assertEquals(VideoPreview.class.getName(), previewIntent.getComponent().getClassName());
        VideoPreview preview = Robolectric.buildActivity(VideoPreview.class, previewIntent).setup().get();
        RangeSeekBar<Integer> bar = preview.findViewById(R.id.rangeSeekBar);
        // Waits for layout because drag computes touch positions from the bar's width.
        waitFor("the seek bar", () -> bar.getWidth() > 0);
        assertEquals(15, (int) bar.b()); // at most videoMaxDuration (15 s)
        drag(bar, 15, 40);               // 40 s is too long: the end goes back
        assertEquals(15, (int) bar.b());
        drag(bar, 0, 12);                // 12..15 s is just videoMinDuration (3 s) long
        drag(bar, 12, 14);               // 14..15 s is too short: the start goes back
        assertEquals(12, (int) bar.a());
        // The start label must agree, reading 00:12.
        assertEquals("00:12", ((TextView) preview.findViewById(R.id.startTimeText)).getText().toString());
        // Confirming the crop finishes the preview with the chosen range.
        preview.findViewById(R.id.buttonCrop).performClick();

        // After preview to grid and grid to picker, the picker's result carries the media item and
        // the range in milliseconds, 12 s and 15 s becoming 12000 and 15000.
        passResult(preview, grid, previewIntent);
        passResult(grid, pick, gridIntent);
        Intent picked = shadowOf(pick).getResultIntent();
        assertEquals(video.getPath(), ((MediaItem) picked.getSerializableExtra("extra_media")).getUrl());
        assertEquals(12000, picked.getIntExtra("extra_video_start_duration", -1));
        assertEquals(15000, picked.getIntExtra("extra_video_end_duration", -1));

        // The media task takes photos only: it tells a listener that the picked video is not supported.
        List<TaskEvent> events = new CopyOnWriteArrayList<>();
        // The listener adds to a CopyOnWriteArrayList, so it can append while waitFor reads on the
        // test thread without a concurrent modification error.
        new MediaLoadTask(pick, UserRepository.getInstance().getCachedUser(), (MediaItem) picked.getSerializableExtra("extra_media"), 12000, 15000,
                (TaskListener<ParseImageObject>) (event, progress, item, error) -> events.add(event)).execute();
        waitFor("the task's answer", () -> events.contains(TaskEvent.UNSUPPORT_VIDEO_PROCESS));
    }

    @Test
    public void videoScreensPreviewAVideoWarnOfNoFaceAndPlayOrDownloadAVideoUrl() throws Exception {
        member("Zoe", true);
        File video = videoFile("take.mp4");
        // Every media source reports 5000 ms, so players for both the taken video and the saved
        // clip can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // video_path and is_video point the preview at the file just written.
        Intent taken = new Intent(RuntimeEnvironment.getApplication(), TakedVideoPreview.class)
                .putExtra("video_path", video.getPath()).putExtra("is_video", true);
        TakedVideoPreview preview = Robolectric.buildActivity(TakedVideoPreview.class, taken).setup().get();
        // The preview must have added the fragment tagged FFmpegVideoPreviewFragment and raised
        // the no-face alert when it started.
        assertTrue(preview.getFragmentManager().findFragmentByTag("FFmpegVideoPreviewFragment").isAdded());
        AlertDialog noFace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(preview.getString(R.string.squarecamera__no_face_alert_title), shadowOf(noFace).getTitle().toString());
        // The done button returns the same path in the result intent.
        preview.findViewById(R.id.take_video_preview_done_button).performClick();
        assertEquals(video.getPath(), shadowOf(preview).getResultIntent().getStringExtra("video_path"));

        ParseFile clip = new ParseFile("clip.mp4", Files.readAllBytes(video.toPath()));
        clip.save();
        // The same play intent is reused throughout: setClass changes its target in place, so once
        // the download popup is built it still targets ShowVideoPopupD, which the last popup
        // depends on.
        Intent play = new Intent().putExtra("video_url", clip.getUrl());
        ActivityController<ShowVideoPopup> popup = Robolectric.buildActivity(ShowVideoPopup.class, play.setClass(RuntimeEnvironment.getApplication(), ShowVideoPopup.class)).setup();
        // Playback state is read from the shared MediaPlayerManager singleton, and the progress
        // bar must be hidden once it plays.
        waitFor("the video to play", () -> MediaPlayerManager.getInstance().getState() == PlayerState.PLAYING);
        assertFalse(popup.get().findViewById(R.id.progressBar_video_popup).isShown());
        // Pausing the popup must finish it.
        popup.pause();
        assertTrue(popup.get().isFinishing());

        ShowVideoPopupD download = Robolectric.buildActivity(ShowVideoPopupD.class, play.setClass(RuntimeEnvironment.getApplication(), ShowVideoPopupD.class)).setup().get();
        waitFor("the downloaded video to play", () -> MediaPlayerManager.getInstance().getState() == PlayerState.PLAYING);
        assertFalse(download.findViewById(R.id.progressBar_video_popup).isShown());

        // Left before its (slow) download is done, the popup plays nothing when the download ends.
        CountDownLatch left = new CountDownLatch(1), downloaded = new CountDownLatch(1);
        // Parks a task on AsyncTask's serial executor that blocks until left is counted down, so
        // the popup's download task queues behind it and cannot finish before the popup is paused.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { left.await(); } catch (InterruptedException e) { throw new RuntimeException(e); } });
        // Built and paused while its download is still queued; play still targets ShowVideoPopupD
        // here.
        Robolectric.buildActivity(ShowVideoPopupD.class, play).setup().pause();
        // Releases the executor, so the queued download task runs next.
        left.countDown();
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown); // runs after the popup's download task
        // The serial executor runs tasks in order, so this countdown proves the download task has
        // completed; the wait gives up after 20 s.
        assertTrue(downloaded.await(20, TimeUnit.SECONDS));
        // Idling the main looper delivers the download's completion to the paused popup, after
        // which the manager must still be UNKNOWN.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.UNKNOWN, MediaPlayerManager.getInstance().getState());
    }

    /** Drags a thumb of a 0..40 s seek bar from one second to another. */
    private static void drag(RangeSeekBar<Integer> bar, int from, int to) {
        // Maps seconds to x with a 10 dp inset at each end of the bar: x = inset + seconds / 40 *
        // (width - 2 * inset). With density 1 and width 400, 15 s gives 10 + 0.375 * 380 = 152.5;
        // y is the bar's vertical middle.
        float r = 10 * bar.getResources().getDisplayMetrics().density, y = bar.getHeight() / 2f;
        float x0 = r + from / 40f * (bar.getWidth() - 2 * r), x1 = r + to / 40f * (bar.getWidth() - 2 * r);
        // One down at the start position, one move to the target and an up there, at event times
        // 0, 10 and 20 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    private static void passResult(Activity from, Activity to, Intent started) {
        // The sender must have finished with RESULT_OK; its result intent is then delivered to the
        // starter as the answer to the original start intent.
        assertTrue(from.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
        shadowOf(to).receiveResult(started, Activity.RESULT_OK, shadowOf(from).getResultIntent());
    }

    /** Taps the first cell of a grid once it is laid out. */
    private static void tapFirst(RecyclerView grid) {
        // Waits until the grid has laid out children, then taps the centre of the first one with a
        // down and up pair.
        waitFor("the grid", () -> grid.getChildCount() > 0);
        View cell = grid.getChildAt(0);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The device's media store with one picture and/or one video, and the storage permissions granted. */
    private static void deviceMedia(String picture, String video) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replaces the MediaStore provider with one that answers queries only; insert, delete,
        // update and getType return null or 0.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                // URIs whose path contains /video/ get the video path and all others the picture;
                // a null path yields an empty cursor, so that kind of media lists nothing.
                String path = uri.getPath().contains("/video/") ? video : picture;
                if (path != null) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // Fills every requested column: DATA gets the path, columns starting with
                        // date get a fixed number string, and all others get 1.
                        row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? path : projection[i].startsWith("date") ? "1700000000" : "1";
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }
}
