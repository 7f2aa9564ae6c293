/*
 * Callback that delivers a list of opponent profiles or an error.
 */
package unnamed;

import java.util.List;

public interface OpponentCallback {
    void onOpponentsLoaded(List<OpponentInfo> opponentInfoList, Exception error);

    class OpponentInfo {
        public String name;
        public String pictureUrl;
        public Integer opponentId;
        public int rating;
        public long lastOnline;
        public boolean verified;
        public String opponentUserId;
        /**
         * -1 marks an unset date; ChatDialogManager copies it only for rating 5.
         */
        public long lastMessageSentDate = -1L;
    }
}
