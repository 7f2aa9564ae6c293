/*
 * Callbacks for a URI check, a saved file with its paths, or a failure.
 */
package unnamed;

import android.net.Uri;

public interface UriCallback {
    boolean onUriCheck(Uri uri, int type);
    void onUriSaved(Uri uri, String name, String relativePath, String absolutePath);
    void onUriError(Uri uri, Exception error);
}
