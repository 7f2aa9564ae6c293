// Stands in for the OpenTok Android SDK: the local camera and microphone published into a session.
// There is no camera here: the view is a plain black view.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final String name;
    private final View view;
    private final Map<String, String> styles = new HashMap<>();
    PublisherListener listener;
    Stream stream;

    protected PublisherKit(Context context, String name) {
        this.name = name;
        this.view = new View(context);
        this.view.setBackgroundColor(Color.BLACK);
    }

    public String getName() {
        return name;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        // Styles are only stored; nothing here applies them to the view.
        styles.put(key, value);
    }

    public Stream getStream() {
        return stream;
    }
}
