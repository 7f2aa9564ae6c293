/*
 * Callback that receives an uploaded ParseFile, or the exception from the attempt.
 */
package unnamed;

import com.parse.ParseFile;

public interface FileCallback {
     void onResult(ParseFile file, Exception exception);
}
