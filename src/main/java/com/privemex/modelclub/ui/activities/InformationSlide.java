/*
 * Plays a looping info screen: three background threads each loop with a fixed sleep and post
 * fade-in/fade-out animations to the main thread, one cycling drawable images, one cycling caption
 * strings from a Parse query, and one popping diamond GIFs at random spots. Thirty GIF views are
 * created once in onCreate and reused in turn by the spawner. onResume starts fresh threads, and
 * onPause clears each running flag and drops the references, so each thread stops at its next
 * check. The caption thread starts only once the query succeeds, so on a query error no captions
 * are shown.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.parse.parseclasses.Strawberry;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.UserRepository;

public class InformationSlide extends Activity {
    private TextView captionView;
    /**
     * Pool of reusable GIF views shared by GiftSpawner and showGift; its size sets where the
     * spawner's index wraps.
     */
    private List<GifImageView> giftViews;
    private ImageView slideImage;
    private TextSlideshow textThread;
    private GiftSpawner giftThread;
    private ImageSlideshow imageThread;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_screen);
        captionView = findViewById(R.id.slideCaption);
        slideImage = findViewById(R.id.slideImage);
        RelativeLayout mainHolder = findViewById(R.id.mainRoot);
        captionView.setText("");
        captionView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        /* Create Gift Holders */
        giftViews = new ArrayList<>();

        // Creates 30 hidden 20x20 px views on the root layout; each gets its real size and
        // position only when shown.
        for (int y = 0; y < 30; y++) {
            GifImageView myGif = new GifImageView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(20, 20);
            params.setMargins(0, 0, 0, 0);
            myGif.setLayoutParams(params);

            GifDrawable drawable;
            try {
                // A failed asset load leaves that view without a drawable, so it appears empty
                // when shown instead of stopping setup.
                drawable = new GifDrawable(getAssets(), "gifts/diamond.gif");
            } catch (Exception e) {
                DebugLog.logException(e);
                drawable = null;
            }

            myGif.setImageDrawable(drawable);
            myGif.setVisibility(View.INVISIBLE);
            giftViews.add(myGif);
            mainHolder.addView(myGif);
        }

        findViewById(R.id.skip_slide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // New threads are created on every resume because onPause stops and discards the previous
        // ones, and a Thread cannot be started twice.
        giftThread = new GiftSpawner();
        giftThread.start();

        imageThread = new ImageSlideshow();
        imageThread.start();

        ParseQuery<Strawberry> query = Strawberry.createQuery();
        // Filters the Strawberry rows by the user's isFemale value and sorts them ascending; the
        // field names come from D129523.lookup.
        query.whereEqualTo(D129523.lookup(19), UserRepository.getInstance().isFemale());
        query.orderByAscending(D129523.lookup(137));
        query.clearCachedResult();
        query.findInBackground(new FindCallback<Strawberry>() {
            public void done(final List<Strawberry> strings, ParseException e) {
                if (e == null) {
                    try {
                        List<String> data = new ArrayList<>();

                        for (Strawberry s : strings) {
                            try {
                                // A row whose value cannot be read is logged and skipped, so the
                                // caption list can be shorter than the result.
                                data.add(s.getValue());
                            } catch (Exception ex) {
                                DebugLog.logException(ex);
                            }
                        }

                        textThread = new TextSlideshow(data);
                        textThread.start();
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            }
        });
    }

    protected void onPause() {
        super.onPause();

        if (textThread != null) {
            // Each thread checks running only at the top of its loop, so it stops after finishing
            // its current sleep.
            textThread.running = false;
        }

        if (imageThread != null) {
            imageThread.running = false;
        }

        if (giftThread != null) {
            giftThread.running = false;
        }

        textThread = null;
        imageThread = null;
        giftThread = null;
    }

    private void showGift(final int index, final int pX, final int pY, final int width, final int height) {
        // Views may only be touched on the main thread, so the spawner's background thread posts
        // the whole animation setup there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                fadeInAnimation.setDuration(1500);
                Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                fadeOutAnimation.setStartOffset(2000);
                fadeOutAnimation.setDuration(1500);
                // false keeps each animation's own interpolator: the gift fades in over 0 to 1500
                // ms, holds, then fades out from 2000 to 3500 ms.
                final AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeInAnimation);
                animation.addAnimation(fadeOutAnimation);

                GifImageView myGift = giftViews.get(index);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.setMargins(pX, pY, 0, 0);

                myGift.setLayoutParams(params);
                myGift.setVisibility(View.VISIBLE);
                myGift.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // Hides the view after the fade until the spawner reuses it; with 30 views
                        // and a 400 ms step a view comes round again about 12 s later, well after
                        // its 3.5 s animation ends.
                        giftViews.get(index).setVisibility(View.INVISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationStart(Animation animation) {

                    }
                });

            }
        });

    }


    class GiftSpawner extends Thread {

        private int maxX, maxY;
        private Random randomX, randomY, randomWidth, randomHeight;
        private float density = 1.0f;
        public boolean running = true;

        public GiftSpawner() {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            density = dm.density;

            // Keeps the random top-left corner 55 dp from the right and bottom edges, e.g. 1080 px
            // wide at density 3 gives maxX 1080 - 165 = 915, so x falls in 0..914; nextInt needs
            // maxX and maxY above zero.
            maxX = dm.widthPixels - (int) (density * 55);
            maxY = dm.heightPixels - (int) (density * 55);

            randomX = new Random(System.currentTimeMillis());
            randomY = new Random(System.currentTimeMillis());
            randomWidth = new Random(System.currentTimeMillis());
            randomHeight = new Random(System.currentTimeMillis());
            running = true;
        }

        public void run() {
            spawnGifts();
        }

        protected Void spawnGifts() {
            int index = 0;
            while (running) {
                SystemClock.sleep(400);
                // Width and height are each 20..39 dp, e.g. at density 3 a draw of 5 gives (5 +
                // 20) * 3 = 75 px.
                showGift(index, randomX.nextInt(maxX), randomY.nextInt(maxY), (int) ((randomWidth.nextInt(20) + 20) * density), (int) ((randomHeight.nextInt(20) + 20) * density));
                index++;
                // Wraps the index so the pooled views are reused in order.
                if (index >= giftViews.size()) {
                    index = 0;
                }
            }
            return null;
        }
    }

    class ImageSlideshow extends Thread {
        private List<Integer> imageIds;
        public boolean running = true;

        public ImageSlideshow() {
            imageIds = new ArrayList<>();
            imageIds.add(R.drawable.dash1);
            imageIds.add(R.drawable.dash2);
            imageIds.add(R.drawable.dash3);
        }

        public void run() {
            int index = 0;
            while (running) {
                showImage(index);
                index++;
                if (index >= imageIds.size()) {
                    index = 0;
                }
                // Each image fades in over 2 s, holds, and fades out from 6 s to 8 s, so the 8.5 s
                // sleep leaves 0.5 s blank before the next image.
                SystemClock.sleep(8500);
            }
        }

        private void showImage(final int index) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                        fadeInAnimation.setDuration(2000);
                        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                        fadeOutAnimation.setStartOffset(6000);
                        fadeOutAnimation.setDuration(2000);
                        final AnimationSet animation = new AnimationSet(false);
                        animation.addAnimation(fadeInAnimation);
                        animation.addAnimation(fadeOutAnimation);
                        slideImage.setImageResource(imageIds.get(index));
                        slideImage.setVisibility(View.VISIBLE);
                        slideImage.startAnimation(animation);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                slideImage.setVisibility(View.INVISIBLE);
                            }

                            public void onAnimationRepeat(Animation animation) {

                            }

                            public void onAnimationStart(Animation animation) {

                            }
                        });
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
        }
    }

    class TextSlideshow extends Thread {
        private List<String> messages;
        public boolean running = true;

        public TextSlideshow(List<String> items) {
            messages = new ArrayList<>();
            // Copies the query results into the thread's own list before the loop reads it.
            messages.addAll(items);
            running = true;
        }

        public void run() {
            cycleMessages();
        }

        protected void cycleMessages() {
            int index = 0;
            while (running) {
                showMessage(index);
                index++;
                if (index >= messages.size()) {
                    index = 0;
                }
                // A caption fades in over 2 s and out from 5 s to 7 s, leaving it hidden for 1 s
                // before the 8 s step shows the next.
                SystemClock.sleep(8000);
            }
        }

        private void showMessage(final int index) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                        fadeInAnimation.setDuration(2000);
                        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                        fadeOutAnimation.setStartOffset(5000);
                        fadeOutAnimation.setDuration(2000);
                        final AnimationSet animation = new AnimationSet(false);
                        animation.addAnimation(fadeInAnimation);
                        animation.addAnimation(fadeOutAnimation);
                        // With an empty list this get throws inside the posted task and is logged,
                        // so no caption appears while the loop keeps running.
                        captionView.setText(messages.get(index));
                        captionView.setVisibility(View.VISIBLE);
                        captionView.startAnimation(animation);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                captionView.setVisibility(View.INVISIBLE);
                            }

                            public void onAnimationRepeat(Animation animation) {

                            }

                            public void onAnimationStart(Animation animation) {

                            }
                        });
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
        }
    }
}
