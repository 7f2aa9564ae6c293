// Stands in for the OpenTok Android SDK: the playback of another client's stream. There is no
// decoder here: the view is a plain black view, and the video counts as received once subscribed.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class SubscriberKit {

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Stream stream;
    private final View view;
    private final Map<String, String> styles = new HashMap<>();
    private boolean subscribeToVideo = true;
    VideoListener videoListener;

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new View(context);
        this.view.setBackgroundColor(Color.BLACK);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        // Only stored; Session.subscribe reads it once, unlike the SDK, which stops or resumes the
        // video.
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setStyle(String key, String value) {
        // Only stored; nothing here applies styles to the view.
        styles.put(key, value);
    }
}
