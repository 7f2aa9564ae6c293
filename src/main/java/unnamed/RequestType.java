/*
 * Tags listener callbacks with the request they concern; ChatModerator uses the blacklist,
 * settings and history values.
 */
package unnamed;

public enum RequestType {
    FETCH_SETTINGS,
    FETCH_USERS_NEW,
    FETCH_USERS_OLD,
    FETCH_NEW_USERS_NEW,
    FETCH_NEW_USERS_OLD,
    FETCH_TRAVEL_PLANS,
    FETCH_CHAT_BLACK_LIST,
    FETCH_CM_BLACK_LIST_SETTINGS,
    FETCH_CM_HISTORY,
    FETCH_PAIR_LIST,
    FETCH_FEED_LISTS,
    SAVE_PURCHASE,
    FIND_ADMIN_USER
}
