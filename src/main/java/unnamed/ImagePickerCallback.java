/*
 * Single-method callback for an image picker's finished file.
 */
package unnamed;

import android.net.Uri;

public interface ImagePickerCallback
{
	/**
	 * Both Uris arrive together with the callback that handles the result.
	 */
	public void onFileReady(Uri fileUri, Uri dataUri, UriCallback uriCallback);
}
