/*
 * Feeds a grid of user cards, with up to two full-width strip rows above them. The first strip is
 * a new-users row and the second a travel-plan row; each appears only when its list is non-empty.
 * getItemViewType and stripRows decide which rows at the top are strips, and onBindViewHolder
 * subtracts that count to turn an adapter position into a userList index. getUserAt reveals
 * userList in steps and posts the matching insert notice through SelectableAdapter, so
 * getItemCount grows while the user scrolls. Card clicks read the bound holder back from the
 * clicked view's tag, then act on shared state in UserRepository and BlockChecker.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.modelclub.ui.activities.ProfileOthers;
import com.privemex.modelclub.ui.activities.ShowVerificationVideo;
import com.privemex.modelclub.ui.activities.Splash;
import com.privemex.sc.D129523;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class FeedAdapter extends SelectableAdapter {

    // An adapter that uses different types of ViewHolders.
    final int AD_VIEW_TYPE = 0x01;
    /**
     * Together with AD_VIEW_TYPE, these ids are what getItemViewType returns and
     * onCreateViewHolder branches on; the user type is also the fallback for any row not claimed
     * by a strip.
     */
    private final int USER_VIEW_TYPE = 0x02;
    private final int TRAVEL_PLAN_VIEW_TYPE = 0x03;
    /**
     * The full user list; only its first visibleCount entries are exposed as rows.
     */
    private List<ClubUser> userList;
    /**
     * Read at the same index as userList in onBindViewHolder, so entry i is taken to describe user
     * i; a null list or a missing index only hides the photo-count and time texts.
     */
    private List<ParseViewedUserObject> viewedUsers;
    private List<ParseTravelPlan> travelPlans;
    private List<ClubUser> newUsers;
    private BrowseActionListener listener;
    private FragmentManager fragmentManager;
    /**
     * Written on every bind with the holder's adapter position, strip rows included.
     */
    private int lastBindPosition = -1;
    /**
     * How many userList entries are currently exposed; it stays between 0 and userList.size() and
     * only grows, inside getUserAt.
     */
    private int visibleCount = 0;
    /**
     * Item-check listeners that notifyListeners fans out to.
     */
    private List<ItemCheckListener> listeners;

    /**
     * userList and newUserList may be null and become empty lists; travelPlanList and
     * viewedUserList are kept as given, possibly null, and every reader of them guards against
     * that.
     */
    public FeedAdapter(List<ClubUser> userList, List<ClubUser> newUserList, FragmentManager fragmentManager, List<ParseTravelPlan> travelPlanList, List<ParseViewedUserObject> viewedUserList) {

        System.out.println("FeedAdapter - userList: " + userList);
        System.out.println("FeedAdapter - newUserList: " + newUserList);
        System.out.println("FeedAdapter - travelPlanList: " + travelPlanList);

        this.userList = userList;
        this.viewedUsers = viewedUserList;
        this.travelPlans = travelPlanList;
        this.fragmentManager = fragmentManager;
        newUsers = newUserList;

        if (this.userList == null) {
            this.userList = new ArrayList<>();
        }

        if (this.newUsers == null) {
            this.newUsers = new ArrayList<>();
        }

        // The first page shows at most 30 users: with 100 users visibleCount starts at 30, with 12
        // it starts at 12.
        if (this.userList.size() > 30)
            this.visibleCount = 30;
        else
            this.visibleCount = this.userList.size();
        listeners = new ArrayList<>();
    }

    /**
     * The new-users strip reads this field when an item is clicked, but a travel-plan strip
     * receives the value when its holder is created, so set the listener before the list first
     * lays out.
     */
    public void setListener(BrowseActionListener listener) {
        this.listener = listener;
    }

    /**
     * After this, the new-users strip's trailing item does nothing; travel-plan holders created
     * earlier keep their own reference.
     */
    public void clearListener() {
        listener = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // Strip rows get full-width holders, and every other type falls through to a user card.
        if (viewType == AD_VIEW_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ad_layout, parent, false);
            viewHolder = new AdViewHolder(view);
        } else if (viewType == TRAVEL_PLAN_VIEW_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_travel_plan_list_holder, parent, false);
            viewHolder = new TravelPlanStripViewHolder(view, travelPlans, listener);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_list_item_new, parent, false);
            // The parent is cast to a RecyclerView with a GridLayoutManager, so this adapter only
            // works in a grid list.
            RecyclerView recyclerView = (RecyclerView) parent;
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCount = manager.getSpanCount();
            int width = recyclerView.getLayoutManager().getWidth() / spanCount;

            // Each card's avatar gets one column's width and a 4:3 height; a 1080 px wide grid
            // with 3 spans gives 360 by 480.
            viewHolder = new UserViewHolder(view, width, width * 4 / 3);
        }
        return viewHolder;
    }

    /**
     * Reveals 50 more users once position comes within 50 of the revealed end. With 100 users and
     * visibleCount 30, binding index 0 raises it to 80 and announces 50 rows at 30 plus the strip
     * count. Binding index 30 later raises it to 130, capped at 100, and announces the last 20.
     */
    private ClubUser getUserAt(int position) {
        if (position >= visibleCount - 50
                && visibleCount != userList.size()) {
            int shown = visibleCount;
            visibleCount += 50;

            if (visibleCount >= userList.size()) {
                visibleCount = userList.size();
            }
            // The insert is posted through SelectableAdapter because this runs during a bind, when
            // the list cannot take change notices.
            notifyItemRangeInsertedAfterBind(shown + stripRows(), visibleCount - shown);
        }

        return userList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {

        // Recorded before the type check, so strip rows update it too.
        lastBindPosition = genericHolder.getAdapterPosition();

        // Strip holders set up their content in their constructors, so binding them does nothing.
        if (getItemViewType(position) == AD_VIEW_TYPE) {
            return;
        } else if (getItemViewType(position) == TRAVEL_PLAN_VIEW_TYPE) {
            return;
        }

        try {
            // Each strip row above the cards (new users, travel plans) puts adapter positions one
            // further ahead of userList indices; from here on, position is the list index.
            position -= stripRows();

            UserViewHolder holder = (UserViewHolder) genericHolder;

            // Can enlarge visibleCount as a side effect; see getUserAt.
            final ClubUser user = getUserAt(position);
            // Stored as the userList index, not the adapter position; the click handlers below
            // index userList with it.
            holder.position = position;
            if (user != null) {

                try {
                    // Only female users show the verification row; it is enabled and clickable
                    // only when the user is premium.
                    if (user.isFemale()) {
                        holder.verifyLayout.setVisibility(View.VISIBLE);
                        if (user.isPremium()) {
                            holder.verifyLayout.setEnabled(true);
                            holder.verifyText.setText(R.string.verified);
                            holder.checkIcon.setColorFilter(ContextCompat.getColor(holder.checkIcon.getContext(), R.color
                                    .icon_user_verification));
                            holder.verifyText.setTextColor(ContextCompat.getColor(holder.verifyText.getContext(), R.color
                                    .icon_user_verification));

                            // The user id travels on the view's tag, so the click handler needs no
                            // reference to the bound user.
                            holder.verifyLayout.setTag(user.getObjectId());
                            holder.verifyLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        DebugLog.error("Verification ..");
                                        Intent intent = new Intent(v.getContext(), ShowVerificationVideo.class);
                                        intent.putExtra("extra_user_id", (String) v.getTag());
                                        v.getContext().startActivity(intent);
                                    } catch (Exception e) {
                                        DebugLog.logException(e);
                                    }

                                }
                            });
                        } else {

                            // The disabled, greyed row keeps any click listener set by an earlier
                            // bind of this recycled holder, and setEnabled(false) is what stops it
                            // from firing.
                            holder.verifyLayout.setEnabled(false);
                            holder.verifyText.setText(R.string.not_verified);
                            holder.checkIcon.setColorFilter(ContextCompat.getColor(holder.checkIcon.getContext(), R.color
                                    .dark_text_disabled));
                            holder.verifyText.setTextColor(ContextCompat.getColor(holder.verifyText.getContext(), R.color
                                    .dark_text_disabled));
                        }
                    } else {
                        //hide
                        holder.verifyLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                    holder.verifyLayout.setVisibility(View.GONE);
                }

                try {
                    // INVISIBLE rather than GONE keeps the card's icon layout the same whether or
                    // not the icon shows.
                    if (user.hasVideo()) {
                        holder.hasVideoIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.hasVideoIcon.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }

                try {
                    // The animated crown loaded in UserViewHolder is shown only for notified
                    // users.
                    if (user.isNotified()) {
                        holder.crownImage.setVisibility(View.VISIBLE);
                    }else{
                      holder.crownImage.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                    holder.crownImage.setVisibility(View.INVISIBLE);
                }


                try {
                    holder.nameText.setText(user.getClubName());
                } catch (Exception e) {
                    holder.nameText.setText("--");
                }

                try {
                    // The level goes into the age text as a plain integer; Locale.US keeps the
                    // digits Western in every locale.
                    holder.ageText.setText(String.format(Locale.US, "%d", user.getLevel()));
                } catch (Exception e) {
                    holder.ageText.setText(" ");
                }

                try {
                    holder.locationText.setText(user.getDisplayName());
                } catch (Exception e) {
                    holder.locationText.setText(" ");
                }

                // A user counts as saved when the repository's recent-users list holds an entry
                // with the same object id; that flag picks the pink or plain heart.
                try {
                    boolean isSaved = false;
                    for (ClubUser recent : UserRepository.getInstance().getRecentUsers()) {
                        if (recent.getObjectId().equals(user.getObjectId())) {
                            isSaved = true;
                            break;
                        }
                    }
                    for (ClubUser u : UserRepository.getInstance().getRecentUsers()) {

                    }
                    if (isSaved) {
                        holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_pink);
                        holder.favoriteText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color
                                .icon_favorite));
                    } else {
                        holder.favoriteIcon.setImageResource(R.drawable.ic_favorite);
                        holder.favoriteText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color
                                .text_list_dark));
                    }

                } catch (Exception e) {
                    holder.favoriteIcon.setImageResource(R.drawable.ic_favorite);
                    holder.favoriteText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color
                            .text_list_dark));
                }

                try {
                    // The status icon shows only for premium users without the crown, so the two
                    // never appear together.
                    boolean isPremium = user.isPremium();
                    if (isPremium && !user.isNotified()) {
                        holder.statusIcon.setVisibility(user.isPremium() ? View.VISIBLE : View.GONE);

                    } else {
                        holder.statusIcon.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    holder.statusIcon.setVisibility(View.GONE);
                }

                try {
                    // The new badge shows when the account was created within the 24 hours before
                    // the server time, or before the device clock if the server time is unknown.
                    // Example: server time noon today means created after noon yesterday.
                    Date today = ServerClock.getInstance().getServerDate();
                    if (today == null) {
                        today = new Date();
                    }

                    final long A_DAY = TimeUnit.DAYS.toMillis(1);
                    long earlier = today.getTime() - A_DAY;
                    Date earlierDate = new Date(earlier);

                    if (user.getUser().getCreatedAt().after(earlierDate)) {
                        holder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.newBadge.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    holder.newBadge.setVisibility(View.INVISIBLE);
                }

                try {
                    // The online badge compares against the device clock, not the server time. It
                    // shows when the user's record was updated within the last 20 minutes; an
                    // update at 12:05 shows it until 12:25.
                    final long TWENTY_MINS = TimeUnit.MINUTES.toMillis(20);
                    long earlier = new Date().getTime() - TWENTY_MINS;
                    Date twentyMinsEarlier = new Date(earlier);

                    if (twentyMinsEarlier.before(user.getUser().getUpdatedAt())) {
                        holder.onlineBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.onlineBadge.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    holder.onlineBadge.setVisibility(View.INVISIBLE);
                }

                try {
                    // A positive value n selects icon n - 1 from AppSettings, so 1 maps to the
                    // first icon; zero, a negative value, or a failed read hides the icon.
                    int badge = user.getUser().getInt(D129523.lookup(31));
                    if (badge > 0) {
                        holder.levelIcon.setImageResource(AppSettings.getInstance().getFavoriteIconRes(badge - 1));
                        holder.levelIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.levelIcon.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    holder.levelIcon.setVisibility(View.INVISIBLE);
                }

                // Stays empty when there is no profile image or its second photo cannot be read;
                // the loader then falls back to the default avatar.
                String selectedImg = "";

                try {
                    ParseImageObject imgObj = user.getProfileImage();

                    if (imgObj != null) {
                        selectedImg = imgObj.getSecondPhoto().getUrl();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Gender picks the placeholder used while loading and when loading fails.
                int defaultAvatar;
                if (user.isFemale()) {
                    defaultAvatar = R.drawable.re_default_n;
                } else {
                    defaultAvatar = R.drawable.re_default_m;
                }

                // The load callback and the avatar click handler read the holder back from this
                // tag, so they act on whatever the holder is bound to at that moment.
                holder.avatar.setTag(holder);
                holder.loadingBar.setVisibility(View.VISIBLE);
                // Sized from the avatar's current measured size.
                ImageSize size = new ImageSize(holder.avatar.getWidth(),
                        holder.avatar.getHeight());
                ImageDisplay imageDisplay = new ImageDisplay(holder.avatar,
                        selectedImg, R.drawable.cast_ic_mini_controller_pause, defaultAvatar,
                        defaultAvatar, false, true, false, false,
                        size, new FadeAnimation(1000, true, true, true, 0.3f, 1.0f));
                // onResult hides the spinner when there was no path to load or a bitmap arrived,
                // and onFinished hides it in every case.
                imageDisplay.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                    @Override
                    public void onResult(String imagePath, View view, Bitmap bmp) {
                        // A non-empty path with a null bitmap leaves the spinner for onFinished to
                        // hide.
                        if (imagePath == null || imagePath.isEmpty() || bmp != null) {
                            try {
                                UserViewHolder holder = (UserViewHolder) view.getTag();
                                holder.loadingBar.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    }

                    @Override
                    public void onFinished(View view) {
                        try {
                            UserViewHolder holder = (UserViewHolder) view.getTag();
                            holder.loadingBar.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });

                // The holder is read back from the button's tag at click time, so a recycled card
                // opens the chat for the user it now shows.
                holder.profileButton.setTag(holder);
                holder.profileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // When the repository still needs an email, the click goes to Splash
                            // in a new task instead of to the chat.
                            boolean showEmailDialog = UserRepository.getInstance().needsEmail();

                            if (showEmailDialog) {
                                Intent startNewActivity = new Intent(v.getContext(), Splash.class);
                                startNewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                v.getContext().startActivity(startNewActivity);
                            } else {
                                UserViewHolder holder = (UserViewHolder) v.getTag();
                                ClubUser selUser = userList.get(holder.position);
                                ClubUser selectedUser = userList.get(holder.position);
                                BlockChecker.openChat(v.getContext(), selectedUser, false, fragmentManager);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }

                    }
                });

                // Toggles the user in the repository's recent-users list and updates the heart
                // without rebinding the card.
                holder.likeButton.setTag(holder);
                holder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Until AppSettings reports ready, a click only shows a please-wait
                            // toast.
                            if (!AppSettings.getInstance().getReady()) {
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.please_wait),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }

                            boolean showEmailDialog = UserRepository.getInstance().needsEmail();

                            if (showEmailDialog) {
                                Intent startNewActivity = new Intent(v.getContext(), Splash.class);
                                startNewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                v.getContext().startActivity(startNewActivity);
                            } else {
                                UserViewHolder holder = (UserViewHolder) v.getTag();
                                ClubUser selectedUser = userList.get(holder.position);

                                boolean isSaved = false;

                                // Removes the user if an entry with the same object id is found;
                                // otherwise the user is added below, so one click either saves or
                                // unsaves.
                                for (int i = 0; i < UserRepository.getInstance().getRecentUsers().size(); i++) {
                                    ClubUser user = UserRepository.getInstance().getRecentUsers().get(i);

                                    if (user.getObjectId().equals(selectedUser.getObjectId())) {
                                        UserRepository.getInstance().removeRecentUser(selectedUser);
                                        isSaved = true;
                                        break;
                                    }
                                }

                                if (!isSaved) {
                                    UserRepository.getInstance().addRecentUser(selectedUser);
                                }
                                // isSaved here means the user was saved before this click, so true
                                // tells BlockChecker to remove the favorite and false to add it.
                                BlockChecker.addFavorite(new ClubUser(ParseUser.getCurrentUser()), selectedUser, isSaved);
                                // The new state is the opposite of isSaved, so a pink heart means
                                // the user was just added.
                                holder.favoriteIcon.setImageResource(!isSaved ? R.drawable.ic_favorite_pink : R.drawable.ic_favorite);

                                int color = !isSaved ? R.color.icon_favorite : R.color.text_list_dark;
                                holder.favoriteText.setTextColor(ContextCompat.getColor(v.getContext(), color));
                            }
                        } catch (Exception e) {
                            DebugLog.logExceptionTagged(DebugLog.tag, e);
                        }
                    }
                });

                // The avatar's tag holds the holder set above, so the profile opened matches the
                // card's current user.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            UserViewHolder holder = (UserViewHolder) v.getTag();
                            // The selected user is handed to the profile screen through
                            // UserRepository, not through the intent.
                            UserRepository.getInstance().setSelectedUser(userList.get(holder.position));

                            Intent intent = new Intent(v.getContext(), ProfileOthers.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(intent);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });

                // Shows the viewed-user counter for the same index, followed by a localized
                // suffix; any failure hides the text.
                try {
                    holder.photoCountText.setText(viewedUsers.get(position).getCounter() + " " + ((UserViewHolder) genericHolder).photoCountText.getContext().getResources().getString(R.string
                            .photo_views));
                    holder.photoCountText.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    holder.photoCountText.setVisibility(View.GONE);
                }

                // The age shown comes from the timestamp when the entry is unmarked and has one,
                // and from updatedAt otherwise. A timestamp 90 seconds old passes 90000 ms to
                // formatTimeAgo.
                try {
                    Date now = new Date();
                    long lastTimeMillis = !viewedUsers.get(position).isMarked()
                            ? viewedUsers.get(position).getTimestamp() != null
                            ? now.getTime() - viewedUsers.get(position).getTimestamp().getTime()
                            : now.getTime() - viewedUsers.get(position).getUpdatedAt().getTime()
                            : now.getTime() - viewedUsers.get(position).getUpdatedAt().getTime();

                    holder.timeText.setText(TimeFormatter.formatTimeAgo(holder.timeText.getContext(), lastTimeMillis));
                } catch (Exception e) {
                    holder.timeText.setText("");
                }

            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    @Override
    public int getItemCount() {

        // The revealed part of userList, which getUserAt raises as rows are bound, plus the strip
        // rows above the cards.
        return visibleCount + stripRows();
    }

    /** The strip rows above the cards: the new-users strip and the travel-plan strip, each where present. */
    private int stripRows() {
        // Position 0 is the new-users strip only when newUsers is non-empty. The travel-plan strip
        // sits at 0 without it and at 1 with it, so checking both positions counts it once: 2 rows
        // when both lists are non-empty, 1 when only one is, 0 otherwise.
        int rows = getItemViewType(0) == AD_VIEW_TYPE ? 1 : 0;
        if (getItemViewType(0) == TRAVEL_PLAN_VIEW_TYPE || getItemViewType(1) == TRAVEL_PLAN_VIEW_TYPE) {
            rows++;
        }
        return rows;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // newUsers is non-null after the constructor, but travelPlans may be null and is
            // checked; any exception makes the row a user card.
            if (newUsers != null && newUsers.size() > 0) {

                if (position == 0)
                    return AD_VIEW_TYPE;

                if (travelPlans != null && travelPlans.size() > 0 && position == 1)
                    return TRAVEL_PLAN_VIEW_TYPE;

                return USER_VIEW_TYPE;

            } else if (travelPlans != null && travelPlans.size() > 0 && position == 0) {

                return TRAVEL_PLAN_VIEW_TYPE;

            }
            return USER_VIEW_TYPE;
        } catch (Exception e) {
            return USER_VIEW_TYPE;

        }
    }

    /**
     * The holder for the first strip row. If a cached ad response is valid and has a bitmap, it
     * shows the ad image; otherwise it shows a horizontal list of newUsers.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        private ImageView adImage;
        private ApiResponse adItem;
        private RecyclerView.Adapter adapter;
        private RecyclerView.LayoutManager layoutManager;
        private RecyclerView photoList;

        public AdViewHolder(View itemView) {
            super(itemView);

            adImage = itemView.findViewById(R.id.ad_image);

            // Either the response is invalid or no bitmap is cached, so the new-users list is
            // shown instead of the ad.
            if (ApiResponse.isInvalid(ImageLoader.getExisting().getResponse()) || ImageLoader.getExisting().getBitmap() == null) {
                adImage.setVisibility(View.INVISIBLE);

                photoList = itemView.findViewById(R.id.grid_view);
                photoList.setHasFixedSize(true);

                layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);

                photoList.setHasFixedSize(true);
                photoList.setLayoutManager(layoutManager);
                // The inner adapter gets the newUsers list the outer adapter holds.
                adapter = new GridAdapter(newUsers);
                photoList.setPadding(0, 0, 0, 0);
                photoList.setAdapter(adapter);
                // Pauses the shared image loader while the strip is dragged or settling and
                // resumes it when idle, so images load only once scrolling stops.
                photoList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_IDLE:
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().resume();
                                break;
                            case RecyclerView.SCROLL_STATE_DRAGGING:
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().pause();
                                break;
                            case RecyclerView.SCROLL_STATE_SETTLING:
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().pause();
                                break;
                            default:
                                break;
                        }
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });

                photoList.addOnItemTouchListener(
                        new RecyclerItemClickListener(itemView.getContext(), new RecyclerItemClickListener.ItemClickCallback() {
                            @Override
                            public void onItemClick(View view, int position) {

                                // The click mapping treats position 0 as a leading item with no
                                // action, positions 1 to n as newUsers entries, and n + 1 as a
                                // trailing item. With 5 new users, positions 1 to 5 open users 0
                                // to 4 and position 6 asks the listener for more users.
                                if (position == 0)
                                    return;

                                try {

                                    int plusSkip = 1;

                                    if (newUsers.size() + plusSkip == position) {
                                        if (listener != null) {
                                            listener.onAction(BrowseActionListener.MenuAction.GET_NEW_USERS);
                                        }
                                        return;
                                    }

                                    UserRepository.getInstance().setSelectedUser(newUsers.get(position - plusSkip));
                                    Intent intent = new Intent(view.getContext(), ProfileOthers.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    view.getContext().startActivity(intent);
                                } catch (Exception e) {
                                    DebugLog.logException(e);
                                }

                            }
                        })
                );

            } else {
                // The response is kept so that launchAd can read its link type and target when the
                // image is clicked.
                adItem = ImageLoader.getExisting().getResponse();

                adImage.setVisibility(View.VISIBLE);
                adImage.setImageBitmap(ImageLoader.getExisting().getBitmap());
                adImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        launchAd(v.getContext());
                    }
                });
            }
        }

        /**
         * The link field names the kind of target: "Web" opens a browser link and "App" opens a
         * store page, while any other value does nothing. Both read the target from imageUrl.
         */
        private void launchAd(Context context) {
            if (ApiResponse.isInvalid(adItem))
                return;

            String link = adItem.link;

            int method = -1;

            switch (link) {

                case "Web":
                    method = 1;
                    break;

                case "App":
                    method = 0;
                    break;
            }

            switch (method) {
                case 0:
                    openMarket(context);
                    break;

                case 1:
                    openWebLink(context);
                    break;
            }
        }

        /**
         * Tries the store app's market scheme first and falls back to the store's web page when no
         * app handles it.
         */
        private void openMarket(Context context) {
            String packageId = adItem.imageUrl;

            try {
                itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
            }
        }

        /**
         * imageUrl holds the web address the ad opens.
         */
        private void openWebLink(Context context) {
            String link = adItem.imageUrl;

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /**
     * Holds the views of one user card; the constructor sets fonts and the avatar size, and loads
     * the crown animation.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public Button likeButton;
        public Button profileButton;
        /**
         * The userList index set in onBindViewHolder; click handlers read it through the view
         * tags.
         */
        public int position;
        public RelativeLayout overlayLayout;
        public RelativeLayout verifyLayout;
        public RelativeLayout badgeLayout;
        public ProgressBar loadingBar;
        public TextView ageText;
        public ImageView newBadge;
        public ImageView onlineBadge;
        public TextView nameText;
        public GifImageView crownImage;
        public TextView timeText;
        public TextView locationText;
        public TextView photoCountText;
        public ImageView levelIcon;
        public TextView verifyText;
        public ImageView favoriteIcon;
        public ImageView statusIcon;
        public ImageView extraIcon;
        public TextView favoriteText;
        public ImageView checkIcon;
        public ImageView hasVideoIcon;
        /**
         * The avatar size chosen in onCreateViewHolder: one grid column wide, with height four
         * thirds of the width.
         */
        public int imageWidth;
        public int imageHeight;

        public UserViewHolder(View itemView, int imageWidth, int imageHeight) {
            super(itemView);

            crownImage = itemView.findViewById(R.id.crown);
            avatar = itemView.findViewById(R.id.avatar);
            onlineBadge = itemView.findViewById(R.id.online_icon);
            newBadge = itemView.findViewById(R.id.new_badge);
            levelIcon = itemView.findViewById(R.id.level_icon);
            statusIcon = itemView.findViewById(R.id.status_icon);
            extraIcon = itemView.findViewById(R.id.extra_icon);
            favoriteIcon = itemView.findViewById(R.id.like_icon);
            favoriteText = itemView.findViewById(R.id.like_text);
            nameText = itemView.findViewById(R.id.name_text);
            ageText = itemView.findViewById(R.id.age_text);
            locationText = itemView.findViewById(R.id.location_text);
            profileButton = itemView.findViewById(R.id.select_btn);
            likeButton = itemView.findViewById(R.id.exit_btn);
            overlayLayout = itemView.findViewById(R.id.grid_overlay);
            badgeLayout = itemView.findViewById(R.id.icon_layout);
            loadingBar = itemView.findViewById(R.id.photo_loading_bar);
            hasVideoIcon = itemView.findViewById(R.id.has_video_icon);
            checkIcon = itemView.findViewById(R.id.check_icon);
            verifyText = itemView.findViewById(R.id.verified_text);
            verifyLayout = itemView.findViewById(R.id.verified_layout);
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            timeText = itemView.findViewById(R.id.time_text);
            photoCountText = itemView.findViewById(R.id.photo_count_text);

            nameText.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
            ageText.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
            locationText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            likeButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            profileButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            verifyText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            photoCountText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            timeText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

            ((TextView) itemView.findViewById(R.id.age_unit)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            ((TextView) itemView.findViewById(R.id.like_text)).setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

            hasVideoIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.icon_user_verification));

            // Only a positive width resizes the avatar; otherwise the layout's own size stays.
            ViewGroup.LayoutParams layoutParams = avatar.getLayoutParams();
            if (imageWidth > 0) {
                layoutParams.width = imageWidth;
                layoutParams.height = imageHeight;
                avatar.setLayoutParams(layoutParams);
            }

            // If the crown GIF cannot be read from assets, the crown view gets a null drawable and
            // shows nothing.
            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(itemView.getContext().getAssets(), "gifts/crown.gif");
            } catch (Exception e) {
                DebugLog.logException(e);
            }
            crownImage.setImageDrawable(gifDrawable);
        }

    }

    /**
     * Each listener runs in its own try, so one that throws does not stop the rest from being
     * told.
     */
    private void notifyListeners(int position, boolean selected) {
        try {
            for (ItemCheckListener listener : listeners) {
                try {
                    listener.onItemChecked(position, selected);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Forwards a selection change to every registered item-check listener.
     */
    @Override
    public void onItemStateChanged(int position, boolean selected) {
        notifyListeners(position, selected);
    }
}
