/*
 * Shows the selected user's photos in a horizontal, snapping pager and lets the owner delete a
 * photo or make it the profile image. The page index kept in UserRepository is the shared state:
 * setupGallery scrolls to it, the scroll listener rewrites it when scrolling stops, and the
 * context-menu actions read it to pick the photo they act on. The action bar's second slot opens
 * that context menu and is shown only when the selected user is the current user. After a
 * successful delete the index is clamped to the new photo count and the gallery is rebuilt.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.customs.SnappyRecyclerView;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.karumi.dexter.R;
import com.parse.ParseException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.EndlessScrollListener;
import unnamed.FontSpan;
import unnamed.MediaOperation;
import unnamed.OperationCallback;
import unnamed.PhotoAdapter;
import unnamed.UserRepository;
import unnamed.TextureVideoPlayer;

public class ImageViewer extends Activity implements View.OnClickListener {
    private SGActionBar actionBar;
    private SnappyRecyclerView imageRecycler;
    private LinearLayoutManager layoutManager;
    /**
     * Modal spinner shown while a delete is in flight; the user cannot cancel it, so only the
     * delete callback dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // Any failure while building the screen is logged and the activity is closed rather than
        // left half set up.
        try {
            actionBar = findViewById(R.id.default_actionbar);
            imageRecycler = findViewById(R.id.image_recycler);

            if (actionBar != null) {
                actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
                actionBar.setTitleRes(R.string.image_viewer_title);
                actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
                actionBar.setTitleColor(ContextCompat.getColor(this, R.color.title_accent_color));
                actionBar.setTitleGravity(Gravity.CENTER);
                actionBar.setTitleTextSize(22);
                actionBar.setLeftIconRes(R.drawable.ic_back);
                actionBar.setContainerEnabled(true);
                actionBar.setContainerVisibility(View.GONE);
                actionBar.setThirdIconRes(R.drawable.ic_more);
                actionBar.setFirstBadgeCount(0);
                actionBar.setSecondSlotEnabled(true);
                // The second slot carries the edit menu, so it is hidden when viewing another
                // user's photos.
                if (UserRepository.getInstance().getSelectedUser().isCurrentUser()) {
                    actionBar.setSecondSlotVisibility(View.VISIBLE);
                } else {
                    actionBar.setSecondSlotVisibility(View.GONE);
                }
                actionBar.setOnClickListener(ImageViewer.this);
                actionBar.setSubtitleColor(ContextCompat.getColor(this, R.color.gray2));
                actionBar.setSubtitleTextSize(16);
                actionBar.setSubtitleGravity(Gravity.CENTER);
                actionBar.setSubtitleVisibility(View.VISIBLE);
                actionBar.hideRightIcon(View.GONE);

                // Registering the slot is what lets onClick open the edit menu with
                // showContextMenu.
                registerForContextMenu(actionBar.getSecondSlot());
            }

            // setupGallery uses actionBar directly to set the subtitle, so it has to run after the
            // action bar lookup above.
            setupGallery();

        /* Create Progress Dialog */
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(null);
            progressDialog.setCancelable(false);
        } catch (Exception e) {
            DebugLog.logException(e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause clears this listener, so it is attached again on every resume.
        if (actionBar != null) {
            actionBar.setOnClickListener(ImageViewer.this);
        }

        try {

            if (imageRecycler != null) {
                // Asks the pager to re-snap 500 ms after resuming; a failure inside the delayed
                // task is logged and ignored.
                imageRecycler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            imageRecycler.updateSnapPosition();
                        } catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                    }
                }, 500);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (actionBar != null) {
            // Detaches action bar clicks while paused and resets the shared TextureVideoPlayer
            // singleton on each pause.
            actionBar.clearClickListener();
        }
        TextureVideoPlayer.getInstance().reset();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same edit menu is inflated for any view registered for a context menu; here only the
        // action bar's second slot is registered.
        getMenuInflater().inflate(R.menu.menu_image_edit, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_photo) {
            try {
                ClubUser user = UserRepository.getInstance().getSelectedUser();
                // The photo at the current page index is compared with the profile image by
                // objectId; the profile photo gets an explanatory dialog instead of a delete
                // prompt.
                if (user.getUserPhotos().get(UserRepository.getInstance().getPageIndex()).getObjectId().equals(user.getProfileImage().getObjectId())) {
                    showInfoDialog();
                } else {
                    showDeleteDialog();
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
            // Both handled items return true so the selection is not passed on to the superclass.
            return true;
        } else if (item.getItemId() == R.id.set_profile) {
            try {
                ClubUser user = UserRepository.getInstance().getSelectedUser();
                // The completion callback is empty, so no result or error is shown for this
                // change.
                user.setProfileImage(user.getUserPhotos().get(UserRepository.getInstance().getPageIndex()), new OperationCallback() {
                    @Override
                    public void onComplete(String detail, MediaOperation operation, ParseException error) {

                    }
                });
            } catch (Exception e) {
                DebugLog.logException(e);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    private void setupGallery() {

        // setupGallery also runs again after each delete, creating a new layout manager and
        // adapter from the selected user's current photos.
        imageRecycler.setSideOffset(0);
        imageRecycler.setHasFixedSize(true);
        /* Setup the Recycler View */
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        imageRecycler.setHasFixedSize(true);
        imageRecycler.setLayoutManager(layoutManager);
        // Each page is limited to the screen width, so one photo fills the pager.
        imageRecycler.setMaxItemWidth(AppSettings.screenWidth);
        PhotoAdapter adapter = new PhotoAdapter(UserRepository.getInstance().getSelectedUser());
        imageRecycler.setPadding(0, 0, 0, 0);
        imageRecycler.setAdapter(adapter);
        // Starts on the photo stored as the page index, e.g. index 2 of 5 photos shows the third
        // photo with a 1-based subtitle of "3 of 5".
        layoutManager.scrollToPosition(UserRepository.getInstance().getPageIndex());
        actionBar.setSubtitle(String.format(Locale.US, "%d of %d", UserRepository.getInstance().getPageIndex() + 1, UserRepository.getInstance().getSelectedUser().getUserPhotoCount()));

        imageRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                             int newState) {
                // The page index is written only when scrolling becomes idle, using the first
                // visible position.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        UserRepository.getInstance().setPageIndex(layoutManager.findFirstVisibleItemPosition());
                        actionBar.setSubtitle(String.format(Locale.US, "%d of %d", layoutManager.findFirstVisibleItemPosition() + 1, UserRepository.getInstance().getSelectedUser().getUserPhotoCount()));
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Image loading is paused during drags and flings and resumed on idle, so
                        // loads run only once a page has settled.
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    }

    private void showDeleteDialog() {
        try {
            // Each text piece is wrapped in a black font tag via Html.fromHtml and then given a
            // FontSpan over its whole length, so title, message and both buttons share one face
            // and colour.
            SpannableString title = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.app_name) + "</font>"));
            title.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString message = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.delete_photo_message) + "</font>"));
            message.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString confirmLabel = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.dialog_action_confirm) + "</font>"));
            confirmLabel.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, confirmLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString cancelLabel = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.dialog_action_cancel) + "</font>"));
            cancelLabel.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, cancelLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(title);
            builder.setMessage(message);
            // Cancelable, so the back key closes the dialog with the same effect as the empty
            // cancel button.
            builder.setCancelable(true);
            builder.setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The spinner is shown before the delete starts and dismissed first in the
                        // callback, whether or not the delete failed.
                        progressDialog.show();
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }

                    try {
                        final ClubUser user = UserRepository.getInstance().getSelectedUser();
                        // The photo to delete is read from the page index at confirm time, not
                        // when the dialog opened.
                        user.deletePhoto(user.getUserPhotos().get(UserRepository.getInstance().getPageIndex()), new OperationCallback() {
                            @Override
                            public void onComplete(String detail, MediaOperation operation, ParseException error) {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception pe) {
                                    DebugLog.logException(pe);
                                }

                                if (error == null) {
                                    // Clamps the index when the last photo was deleted, e.g. index
                                    // 4 with 5 photos leaves 4 photos, so the index becomes 3.
                                    if (UserRepository.getInstance().getPageIndex() >= user.getUserPhotoCount()) {
                                        UserRepository.getInstance().setPageIndex(user.getUserPhotoCount() - 1);
                                    }
                                    // Rebuilds the gallery so the adapter, scroll position and
                                    // subtitle reflect the new photo list.
                                    setupGallery();
                                } else {
                                    // On error the gallery is left as it was and only a log entry
                                    // is written.
                                    DebugLog.logException(error);
                                }
                            }
                        });
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });
            builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            builder.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    private void showInfoDialog() {
        try {
            SpannableString title = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.app_name) + "</font>"));
            title.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Same styling as the delete dialog, but with a single close button that takes no
            // action.
            SpannableString message = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.current_vav_cant_be_deleted) + "</font>"));
            message.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            SpannableString cancelLabel = new SpannableString(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.dialog_action_close) + "</font>"));
            cancelLabel.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, cancelLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            builder.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        // The second slot opens the clicked view's context menu, whose items are handled in
        // onContextItemSelected.
        switch (view.getId()) {
            case R.id.ly_abb_second_slot:
                view.showContextMenu();
                break;
            // This view closes the viewer.
            case R.id.ly_abb_menu_layout:
                finish();
        }
    }

}
