/*
 * Reports a chosen menu action, one of six enum constants, through a single listener method.
 */
package unnamed;

public interface BrowseActionListener {
    enum MenuAction {
        REFRESH,
        SETTINGS,
        GET_NEW_USERS,
        SCROLL_TO_UP,
        PROMOTE_MY_TRAVEL,
        SHOW_ALL_PROMOTE,
    }

    void onAction(MenuAction action);

}
