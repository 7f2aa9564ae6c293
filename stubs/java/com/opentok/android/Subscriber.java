// Stands in for the OpenTok Android SDK: the subscriber with a view of its own.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {
    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
