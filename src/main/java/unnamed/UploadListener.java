/*
 * Listener for upload progress and for the final video, photo and cover-photo files.
 */
package unnamed;

import com.parse.ParseException;
import com.parse.ParseFile;

public interface UploadListener {
    void onComplete(ParseFile video, ParseFile photo, ParseFile coverPhoto, ParseException re);
    void onProgress(int percentage);
}
