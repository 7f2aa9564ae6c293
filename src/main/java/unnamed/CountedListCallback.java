/*
 * Receives a count together with a list of SkuDetail items in one call.
 */
package unnamed;

import java.util.List;

public interface CountedListCallback {
    
    public void onResult(int count, List<SkuDetail> skus);
}
