/*
 * Screens outgoing chat text against moderation data read through Parse queries: blacklist
 * patterns, one settings record and the current user's history record, all cached in fields of a
 * lazily created singleton. filterMessage checks a message only once all three are cached; when
 * one is missing it starts that fetch and returns, so a message arriving before then is neither
 * checked nor counted. Each fetch reports to registered ModeratorListeners, and one LoadingFlags
 * slot per fetch keeps a single query of each kind in flight. Flagged messages are saved as caught
 * records, and every checked message is counted in the history record.
 */
package unnamed;

import com.privemex.modelclub.parse.parseclasses.ParseCMBlackListSettings;
import com.privemex.modelclub.parse.parseclasses.ParseCMCaught;
import com.privemex.modelclub.parse.parseclasses.ParseCMHistory;
import com.privemex.modelclub.parse.parseclasses.ParseChatBlackList;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatModerator {

    /**
     * Created by the first getInstance call and shared afterwards.
     */
    private static ChatModerator instance = null;

    /**
     * Its contents are replaced by each successful blacklist fetch; chatBlackListLoaded stays
     * false until the first one succeeds, and filterMessage needs both the list and the flag.
     */
    private List<ParseChatBlackList> chatBlackList;
    private boolean chatBlackListLoaded = false;
    /**
     * First row of the settings query; stays null until a fetch finds at least one row.
     */
    private ParseCMBlackListSettings cmBlackListSettings;
    /**
     * The current user's history record, found or newly created by fetchCMHistory; its messageSent
     * count caps how many messages filterMessage checks.
     */
    private ParseCMHistory cmHistory;
    /**
     * Created by the first addListener call; the notify methods do nothing while it is null.
     */
    private List<ModeratorListener> listeners;
    /**
     * Slots 0, 1 and 2 mark the blacklist, settings and history fetches as in flight.
     */
    private LoadingFlags loadingFlags = new LoadingFlags(10);

    public static ChatModerator getInstance() {
        if (instance == null) {
            instance = new ChatModerator();
        }
        return instance;
    }

    private ChatModerator() {

    }

    public void addListener(ModeratorListener listener) {
        synchronized (this) {
            if (this.listeners == null) {
                this.listeners = new ArrayList<ModeratorListener>();
            }

            // Duplicates by equals are ignored, so a listener added twice is still notified once
            // per event.
            for (ModeratorListener check : this.listeners) {
                if (check.equals(listener)) {
                    return;
                }
            }

            this.listeners.add(listener);
        }
    }

    /**
     * Each listener is called under the instance lock, and any exception it throws is logged so
     * the remaining listeners are still called; notifyError and notifyFinished follow the same
     * pattern.
     */
    private void notifyStarted(RequestType type) {
        synchronized (this) {
            if (this.listeners == null) {
                return;
            }

            for (ModeratorListener listener : this.listeners) {
                try {
                    listener.onStarted(type);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }
    }

    private void notifyError(RequestType type, ParseException ex) {
        synchronized (this) {
            if (this.listeners == null) {
                return;
            }

            for (ModeratorListener listener : this.listeners) {
                try {
                    listener.onError(type, ex);
                } catch (Exception ex2) {
                    DebugLog.logException(ex2);
                }
            }
        }
    }

    private void notifyFinished(RequestType type) {
        synchronized (this) {
            if (this.listeners == null) {
                return;
            }

            for (ModeratorListener listener : this.listeners) {
                try {
                    listener.onFinished(type);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }
    }

    public void fetchChatBlackList() {
        // While an earlier blacklist query is still running, listeners get onStarted and no second
        // query is sent.
        if (this.loadingFlags.isSet(0)) {
            notifyStarted(RequestType.FETCH_CHAT_BLACK_LIST);
            return;
        }
        this.loadingFlags.setFlag(0, true);

        ParseChatBlackList.createQuery().findInBackground(new FindCallback<ParseChatBlackList>() {
            @Override
            public void done(List<ParseChatBlackList> objects, ParseException ex) {
                // The flag is cleared before the result is checked, so a failed fetch can be
                // retried at once.
                loadingFlags.setFlag(0, false);
                if (ex == null) {
                    if (chatBlackList == null) {
                        chatBlackList = new ArrayList<ParseChatBlackList>();
                    }
                    // Clearing before addAll replaces the cached patterns instead of appending a
                    // second copy.
                    chatBlackList.clear();
                    chatBlackList.addAll(objects);

                    chatBlackListLoaded = true;
                    notifyFinished(RequestType.FETCH_CHAT_BLACK_LIST);
                } else {
                    notifyError(RequestType.FETCH_CHAT_BLACK_LIST, ex);
                }
            }
        });
    }

    public void fetchCMBlackListSettings() {
        if (this.loadingFlags.isSet(1)) {
            notifyStarted(RequestType.FETCH_CM_BLACK_LIST_SETTINGS);
            return;
        }
        this.loadingFlags.setFlag(1, true);

        ParseCMBlackListSettings.createQuery().findInBackground(new FindCallback<ParseCMBlackListSettings>() {
            @Override
            public void done(List<ParseCMBlackListSettings> objects, ParseException ex) {
                loadingFlags.setFlag(1, false);
                if (ex == null) {
                    // An empty result is reported as an error and leaves cmBlackListSettings
                    // unchanged, so filterMessage keeps starting this fetch while no row exists.
                    if (objects.size() > 0) {
                        cmBlackListSettings = objects.get(0);
                        notifyFinished(RequestType.FETCH_CM_BLACK_LIST_SETTINGS);
                    } else {
                        notifyError(RequestType.FETCH_CM_BLACK_LIST_SETTINGS,
                                new ParseException(new Exception("No CM_BLACK_LIST_SETTINGS in database")));
                    }
                } else {
                    notifyError(RequestType.FETCH_CM_BLACK_LIST_SETTINGS, ex);
                }
            }
        });
    }

    public void fetchCMHistory() {
        if (this.loadingFlags.isSet(2)) {
            notifyStarted(RequestType.FETCH_CM_HISTORY);
            return;
        }
        this.loadingFlags.setFlag(2, true);

        ParseQuery<ParseCMHistory> query = ParseCMHistory.createQuery();
        // Only history records whose sender is the current Parse user are read, and the first
        // match is used.
        query.whereEqualTo("sender", UserRepository.getInstance().getParseUser());

        query.findInBackground(new FindCallback<ParseCMHistory>() {
            @Override
            public void done(List<ParseCMHistory> objects, ParseException ex) {
                try {
                    if (ex == null) {
                        if (objects.size() > 0) {
                            // Unlike the other fetches, the flag is cleared inside each branch,
                            // and for a new record only after its save completes, so no second
                            // record is created while the first is still being saved.
                            loadingFlags.setFlag(2, false);
                            cmHistory = objects.get(0);
                            notifyFinished(RequestType.FETCH_CM_HISTORY);
                        } else {
                            // With no history yet, a record starting at count 0 and messageSent 0
                            // is saved, and it is cached only if the save succeeds.
                            final ParseCMHistory history = new ParseCMHistory();
                            history.setSender(UserRepository.getInstance().getParseUser());
                            history.setCount(0);
                            history.setMessageSent(0);
                            history.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException ex) {
                                    loadingFlags.setFlag(2, false);
                                    if (ex == null) {
                                        cmHistory = history;
                                        notifyFinished(RequestType.FETCH_CM_HISTORY);
                                    } else {
                                        notifyError(RequestType.FETCH_CM_HISTORY, ex);
                                    }
                                }
                            });
                        }
                    } else {
                        loadingFlags.setFlag(2, false);
                        notifyError(RequestType.FETCH_CM_HISTORY, ex);
                    }
                } catch (Exception ex2) {
                    // Any exception thrown while handling the result still clears the flag and
                    // reports an error, so the fetch is never left marked as in flight.
                    loadingFlags.setFlag(2, false);
                    notifyError(RequestType.FETCH_CM_HISTORY, new ParseException(ex));
                    DebugLog.logException(ex2);
                }
            }
        });
    }

    /**
     * Prerequisites are checked in this order: settings present, filtering switched on, history
     * present, check limit not reached, blacklist loaded; the first missing one starts its fetch
     * and this message goes unchecked.
     */
    public void filterMessage(final String messageText, final ClubUser sender, final ClubUser receiver) {
        if (cmBlackListSettings == null) {
            fetchCMBlackListSettings();
            return;
        }

        if (!cmBlackListSettings.getFilterMessages()) {
            return;
        }

        if (cmHistory == null) {
            fetchCMHistory();
            return;
        }

        // Example: numberOfMessagesToCheck 5 with messageSent 5 returns at once, so only the first
        // five messages counted in the history are screened.
        if (cmBlackListSettings.getNumberOfMessagesToCheck() <= cmHistory.getMessageSent()) {
            return;
        }

        if (chatBlackList == null || !chatBlackListLoaded) {
            fetchChatBlackList();
            return;
        }

        // Normalizing affects only the blacklist text; the URL and number checks below read the
        // raw messageText. Lowercasing happens only with the non-alphanumeric option; with both
        // options on, "Call Me 555!" becomes "callme555" and then "callme".
        String text = messageText;
        if (cmBlackListSettings.getRemoveAllNonAlphaNumeric()) {
            text = text.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
        }

        if (cmBlackListSettings.getRemoveAllNumeric()) {
            text = text.replaceAll("[0-9]", "");
        }

        int flag = 0;
        boolean isNumber = false;

        String found = "";
        // The pattern from settings is compiled on every call, and only the first match in the raw
        // text is kept as the found URL.
        if (cmBlackListSettings.getDetectPossibleUrl()) {
            Pattern pattern = Pattern.compile(cmBlackListSettings.getWebsiteRegexString());
            Matcher matcher = pattern.matcher(messageText);
            if (matcher.find()) {
                flag = 1;
                found = messageText.substring(matcher.start(), matcher.end());
            }
        }

        // -9.872456E06F marks that no number could be read from the message
        float number = -9.872456E06F;
        // Every digit of the message is joined into one string regardless of spacing, so "call 555
        // 12 34" gives "5551234" and the number 5551234.0.
        String stringNumber = messageText.replaceAll("[^0-9]", "");
        try {
            if (stringNumber != null && !stringNumber.isEmpty()) {
                number = Float.parseFloat(stringNumber);
            } else {
                number = -9.872456E06F;
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
            number = -9.872456E06F;
        }

        // The lower limit is inclusive and the upper exclusive; with limits 1000000 and 100000000,
        // the value 5551234 lies in range and marks the message as a number.
        if (cmBlackListSettings.getDetectNumericals()) {
            if (!(number == -9.872456E06F)
                    && number >= cmBlackListSettings.getDetectNumberLowerLimit()
                    && number < cmBlackListSettings.getDetectNumberUpperLimit()) {
                flag = 1;
                isNumber = true;
            }
        }

        String messageFound = null;
        // Detect
        for (ParseChatBlackList bt : chatBlackList) {
            String check = bt.getText();
            Pattern pattern = Pattern.compile(check);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                // Setup for caught record
                messageFound = check;
            }

            if (messageFound != null && !messageFound.isEmpty()) {
                flag = 1;
                break;
            }
        }

        // A flagged message is saved as a caught record first; the history is updated only after
        // that save succeeds, so a failed caught save leaves the history untouched.
        if (flag == 1) {
            DebugLog.error("__1__");
            // Going to save CaughtMessage
            ParseCMCaught caught = new ParseCMCaught();
            if (sender != null) {
                caught.setSender(sender.getUser());
            }

            if (receiver != null) {
                caught.setReceiver(receiver.getUser());
            }
            caught.setMessageText(messageText);
            caught.setHistory(cmHistory);

            if (messageFound != null && !messageFound.isEmpty()) {
                caught.setCaughtText(messageFound);
            }

            if (isNumber) {
                caught.setFoundNumber(stringNumber);
            }

            if (!found.isEmpty()) {
                caught.setFoundUrl(found);
            }

            // Copies into final locals so the anonymous save callback can read them.
            final boolean isNumberValue = isNumber;
            final String originalString = stringNumber;
            final String originalUrl = found;

            caught.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        try {
                            DebugLog.error("__2__");
                            if (sender != null) {
                                cmHistory.setSender(sender.getUser());
                            }

                            if (receiver != null) {
                                cmHistory.setReceiver(receiver.getUser());
                            }

                            if (isNumberValue) {
                                cmHistory.setFoundNumber(originalString);
                            }

                            if (!originalUrl.isEmpty()) {
                                cmHistory.setFoundUrl(originalUrl);
                            }

                            // Within this class, count rises only for caught messages, while
                            // messageSent rises for every checked message.
                            cmHistory.increment("count");
                            cmHistory.increment("messageSent");
                            cmHistory.setMessageText(messageText);
                            cmHistory.setLastMessageDate(ServerClock.getInstance().getServerDate());

                            cmHistory.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException ex) {
                                    if (ex == null) {
                                        DebugLog.error("X");
                                    } else {
                                        DebugLog.logException(ex);
                                    }
                                }
                            });
                        } catch (Exception ex2) {
                            DebugLog.logException(ex2);
                        }
                    }
                }
            });
        } else {
            // Unflagged messages still increment messageSent, moving the sender toward the
            // numberOfMessagesToCheck limit; the outcome of this save is not observed.
            DebugLog.error("_3__");
            cmHistory.increment("messageSent");
            cmHistory.setLastMessageDate(ServerClock.getInstance().getServerDate());
            cmHistory.saveInBackground();
        }
    }

}
