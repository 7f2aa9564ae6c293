// Stands in for the OpenTok Android SDK: the publisher with a view of its own.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public Publisher(Context context, String name) {
        super(context, name);
    }
}
