/*
 * Source of opponent profiles, looked up as a batch or one at a time.
 */
package unnamed;

import java.util.List;

public interface OpponentProvider {
    void fetchOpponentsByIds(List<String> lastActivityList, OpponentCallback callback);
    void fetchOpponentById(String opponentId,OpponentCallback callback);
}
