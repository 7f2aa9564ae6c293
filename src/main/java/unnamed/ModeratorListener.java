/*
 * Receives ChatModerator fetch events, each tagged with the RequestType of the fetch.
 */
package unnamed;

import com.parse.ParseException;

public interface ModeratorListener {
    
    public void onFinished(RequestType type);
    public void onError(RequestType type, ParseException ex);
    public void onStarted(RequestType type);
}
