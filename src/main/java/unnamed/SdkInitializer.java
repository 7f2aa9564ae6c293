/*
 * init has an empty body, so calling it, or not calling it, changes nothing.
 */
package unnamed;

import android.content.Context;

/**
 * Start-up hook for third-party SDKs, called by App.onCreate before Parse and the chat service
 * are set up. Parse, the chat service, Facebook (through ParseFacebookUtils), the image loader and
 * analytics are each initialised at their own place in App.onCreate, so nothing further is done
 * here.
 */
public class SdkInitializer {
    public static void init(Context context) {
    }
}
