/*
 * Drives a four-tab bottom bar that swaps fragments inside R.id.ly_tab_container. initViews finds
 * each tab's container, icon, badge and selection view by building R.id field names and reading
 * them by reflection, and lists the fragment class for each tab. A tap maps the view id to a tab
 * index and calls selectTab. selectTab asks the TabSelectionListener whether to switch, detaches
 * the old tab's fragment, attaches or creates the new one and swaps the tab icons.
 * setFragmentManager and setTabListener must be called first; with no listener, selectTab changes
 * nothing. The fragments, class name and icon id arrays are all indexed by tab position 0 to 3.
 */
package com.privemex.modelclub.customs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privemex.modelclub.ui.activities.Home;

import java.lang.reflect.Field;

import unnamed.ChatManager;
import unnamed.DebugLog;
import unnamed.MessagesFragment;
import unnamed.FavoriteSpotsFragment;
import unnamed.R;
import unnamed.SelfProfileFragment;
import unnamed.StreamFragment;
import unnamed.UserType;

public class SGTabBar extends RelativeLayout implements View.OnClickListener {
    private RelativeLayout[] tabLayouts, selectionLayouts;
    private TextView[] badgeViews;
    private ImageView[] tabIcons;
    /**
     * The icon id arrays hold four entries, matching tabCount; initViews writes the same ids into
     * them again.
     */
    private int tabCount = 4, selectedIndex,
            normalIconIds[] = {R.drawable.ic_nav_swipe_photos, R.drawable.ic_nav_news_feed,
                    R.drawable.ic_nav_messages, R.drawable.ic_nav_profile},
            selectedIconIds[] = {R.drawable.ic_nav_swipe_photos_selected, R.drawable.ic_nav_news_feed_selected,
                    R.drawable.ic_nav_messages_selected, R.drawable.ic_nav_feel_selected};
    private TabSelectionListener tabListener;
    private Fragment[] fragments;
    private String[] fragmentClassNames;
    private FragmentManager fragmentManager;
    private UserType userType;

    public SGTabBar(Context c){
        super(c);
    }

    public SGTabBar(Context c, AttributeSet a){
        super(c, a);
        initViews();
    }

    public SGTabBar(Context c, AttributeSet a, int s){
        super(c, a, s);
        initViews();
    }

    private void initViews(){
        inflate(getContext(), R.layout.layout_sg_tab_bar, this);
        userType = UserType.fromLabel("TravelClub");

        findViewById(R.id.ly_tab_item_5_right_line).setVisibility(VISIBLE);
        fragmentClassNames = new String[4];
        fragmentClassNames[0] = StreamFragment.class.getName();
        fragmentClassNames[1] = FavoriteSpotsFragment.class.getName();
        fragmentClassNames[2] = MessagesFragment.class.getName();
        fragmentClassNames[3] = SelfProfileFragment.class.getName();

        normalIconIds[0] = R.drawable.ic_nav_swipe_photos;
        normalIconIds[1] = R.drawable.ic_nav_news_feed;
        normalIconIds[2] = R.drawable.ic_nav_messages;
        normalIconIds[3] = R.drawable.ic_nav_profile;

        selectedIconIds[0] = R.drawable.ic_nav_swipe_photos_selected;
        selectedIconIds[1] = R.drawable.ic_nav_news_feed_selected;
        selectedIconIds[2] = R.drawable.ic_nav_messages_selected;
        selectedIconIds[3] = R.drawable.ic_nav_feel_selected;

        tabLayouts = new RelativeLayout[tabCount];
        selectionLayouts = new RelativeLayout[tabCount];
        tabIcons = new ImageView[tabCount];
        badgeViews = new TextView[tabCount];


        for(int i = 0; i < tabCount; i++){
            try{
                // Field names run from ly_tab_item_1 to ly_tab_item_4, so tab index i uses i + 1.
                // Each lookup sits in its own try, so a missing id leaves only that array slot
                // null and logs the error. Reading a static field with get ignores the instance
                // passed.
                Field f = R.id.class.getField("ly_tab_item_" + Integer.toString(i + 1)); // index starts from 1
                tabLayouts[i] = findViewById((int) f.get(new R.id()));
                tabLayouts[i].setOnClickListener(this);
            }catch(Exception e){
                DebugLog.logException(e);
            }
            try{
                Field f = R.id.class.getField("ly_tab_item_" + Integer.toString(i + 1) + "_icon"); // index starts from 1
                tabIcons[i] = findViewById((int) f.get(new R.id()));
                tabIcons[i].setImageResource(normalIconIds[i]);
            }catch(Exception e){
                DebugLog.logException(e);
            }
            try{
                Field f = R.id.class.getField("ly_tab_item_" + Integer.toString(i + 1) + "_badge"); // index starts from 1
                badgeViews[i] = findViewById((int) f.get(new R.id()));
            }catch(Exception e){
                DebugLog.logException(e);
            }
            try{
                Field f = R.id.class.getField("ly_tab_item_" + Integer.toString(i + 1) + "_selection"); // index starts from 1
                selectionLayouts[i] = findViewById((int) f.get(new R.id()));
            }catch(Exception e){
                DebugLog.logException(e);
            }
        }

        fragments = new Fragment[tabCount]; // these fragments should not be added yet
        selectedIndex = -1;  // no tab selected yet

        // Each badge starts as "0" and INVISIBLE, since setBadgeCount hides any value of zero or
        // less.
        setBadgeCount(0, 0); setBadgeCount(1, 0);
        setBadgeCount(2, 0); setBadgeCount(3, 0);
    }

    public int getSelectedIndex(){
        return selectedIndex;
    }

    public Fragment getCurrentFragment(){
        return fragments[getSelectedIndex()];
    }

    public void setFragmentManager(FragmentManager fM){
        this.fragmentManager = fM;
    }

    public void setTabListener(TabSelectionListener l){
        this.tabListener = l;
    }

    public void clearTabListener(){
        this.tabListener = null;
    }

    public void selectTab(int i){
        // Posted to the main thread before the checks below, so the messages tab badge is
        // refreshed from the chat unread count on every call, even when the selection is refused
        // or unchanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    Home.tabBar.setBadgeCount(2, ChatManager.getInstance().getUnreadCount());
                }catch(Exception e){
                    DebugLog.logException(e);
                }
            }
        });
        // -1 comes from onClick when the tapped view is not a tab. shouldSelect lets the listener
        // veto the switch, in which case nothing changes.
        if(selectedIndex == i || i == -1 || tabListener == null || !tabListener.shouldSelect(i))
            return;
        // detachFragment returns at once for -1, so the first selection only attaches.
        detachFragment(selectedIndex);
        if(selectedIndex != -1)
            tabListener.onTabUnselected(selectedIndex);

        attachFragment(i);
        // Both listener callbacks run only when some tab was selected before, so the first
        // selection changes the fragment and icon without calling onTabSelected.
        if(selectedIndex != -1)
            tabListener.onTabSelected(i);
        // Updated last, so during the callbacks selectedIndex still holds the previous tab.
        selectedIndex = i;
    }

    private void attachFragment(int i){
        FragmentTransaction fTransactor = null;
        try{
            // Stops the image loader's running tasks before the screens are switched.
            ImageLoader.getInstance().stop();
            fTransactor = fragmentManager.beginTransaction();
            // Each tab's fragment is created once, from its class name with the application
            // context, and added with the class name as tag. Later selections reattach the same
            // instance, which rebuilds its view.
            if(fragments[i] == null)
            {
                // means it is being added for the first time
                fragments[i] = Fragment.instantiate(getContext().getApplicationContext(), fragmentClassNames[i]);
                fTransactor.add(R.id.ly_tab_container, fragments[i], fragmentClassNames[i]);
            }
            else
                fTransactor.attach(fragments[i]);
            tabIcons[i].setImageResource(selectedIconIds[i]);
            // Selecting or leaving tab 3 clears its badge.
            if(i == 3)
                setBadgeCount(3, 0);
        }catch(Exception e){
            DebugLog.logException(e);
        }
        // Committed outside the try, so steps queued before an exception are still committed.
        if(fTransactor != null) fTransactor.commit();
    }

    private void detachFragment(int i){
        if(i < 0) return;
        FragmentTransaction fTransactor = null;
        try{
            fTransactor = fragmentManager.beginTransaction();
            if(fragments[i] != null)
                fTransactor.detach(fragments[i]);
            tabIcons[i].setImageResource(normalIconIds[i]);
            if(i == 3)
                setBadgeCount(3, 0);
        }catch(Exception e){
            DebugLog.logException(e);
        }
        if(fTransactor != null) fTransactor.commit();
    }

    public void setBadgeCount(int i, int badgeVal){
        try {
            // Examples: -2 gives empty text, 0 gives "0" but hidden, 57 gives "57" and 150 gives
            // "99+". An index outside 0 to 3 throws and is only logged.
            String badgeText = (badgeVal < 0 ? "" : (badgeVal > 99 ? "99+" : Integer.toString(badgeVal))) ;
            badgeViews[i].setText(badgeText);
            if(badgeVal <= 0) // hide the badge if there are no items
                badgeViews[i].setVisibility(INVISIBLE);
            else
                badgeViews[i].setVisibility(VISIBLE);
        }catch(Exception e){
            DebugLog.logException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Starts at -1, so an unmatched id makes selectTab return without changes.
        int selected = -1;
        switch (v.getId()){
            case R.id.ly_tab_item_1:
                selected = 0;
                break;
            case R.id.ly_tab_item_2:
                selected = 1;
                break;
            case R.id.ly_tab_item_3:
                selected = 2;
                break;
            case R.id.ly_tab_item_4:
                selected = 3;
                break;
            default:
                break;
        }
        if (selected != 4)
            selectTab(selected);
        else
            tabListener.onTabSelected(4);
    }

    public interface TabSelectionListener{
        void onTabSelected(int pos);
        void onTabUnselected(int pos);
        boolean shouldSelect(int pos);
    }
}
