/*
 * Volley retry policy that, on each retry, grows the timeout by the timeout times
 * backoffMultiplier and rethrows the error once more retries than maxRetries have been asked for.
 */
package unnamed;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class BackoffRetryPolicy implements RetryPolicy {

    private int currentTimeoutMs;
    private int retryCount;
    private final int maxRetries;
    private final float backoffMultiplier;


    public BackoffRetryPolicy() {
        this(2500, 1, 1.0f);
    }

    public BackoffRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return retryCount;
    }

    @Override
    public void retry(VolleyError e) throws VolleyError {
        retryCount++;
        // With the defaults 2500, 1 and 1.0, the first retry gives 5000 ms and count 1, which is
        // allowed; the second gives 10000 ms and count 2, so the error is rethrown.
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (!hasAttemptRemaining()) {
            throw e;
        }
    }

    protected boolean hasAttemptRemaining() {
        return retryCount <= maxRetries;
    }
}
