/*
 * Callback that receives how many faces were found in a bitmap, together with that bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

public interface FaceCountListener {

    void onFacesCounted(int count, Bitmap image);
}
