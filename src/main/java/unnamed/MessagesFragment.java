/*
 * Drives a chat-dialog list fragment built on ChatDialogFragment. It keeps the tab bar's badge
 * slot 2 in step with ChatDialogManager's unread count, and reacts to refresh actions, typing
 * changes, opened items and tapped usernames. Opening a chat goes through onItemOpened: it checks
 * block status and AccessRules, then either offers a subscription, sends the user to email
 * verification, or fetches the current user's photo and starts ChatActivity. A pending chat token
 * in AppSettings drives the same path one second after creation. The flags processingChat and
 * queryRunning keep a second tap from starting a parallel chat open or profile lookup.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privemex.modelclub.core.App;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.ui.activities.ChatActivity;
import com.privemex.modelclub.ui.activities.EmailVerificationInformationScreen;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.PGProfileOther;
import com.privemex.modelclub.ui.activities.ProfileOthers;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class MessagesFragment extends ChatDialogFragment implements BrowseActionListener {
    // vars
    boolean processingChat = false;
    /**
     * Set while a profile lookup from onTextClick is in flight. It is cleared when the cache
     * answers or when the Parse query calls back.
     */
    private boolean queryRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("Messages - DialogFragment");
        // set filter to true for female
        try {
            // enabled is inherited rather than declared here. If the repository lookup throws, it
            // falls back to false.
            enabled = UserRepository.getInstance().isFemale();
        } catch (Exception e) {
            enabled = false;
        }

        // Runs on every creation. It opens the dialog named by AppSettings.pendingChatDialogId, if a
        // non-empty token is set.
        startPendingChat();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {

        // Registration happens before super.onResume and removal after super.onPause, so it covers
        // just the resumed period.
        Home.setScrollListener(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Home.clearScrollListener(this);
    }



    public void startPendingChat() {
        // update unread badge
        try {
            // A failed badge update is logged and does not stop the pending-chat check below.
            Home.tabBar.setBadgeCount(2, ChatDialogManager.getInstance().getUnreadCount());
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        // start pending chat
        try {
            // check if cache token is set
            if (AppSettings.pendingChatDialogId != null && !AppSettings.pendingChatDialogId.isEmpty()) {
                // The record is looked up before the token is cleared and may be null.
                // onItemOpened handles a null record by hiding the progress layout again.
                final ChatDialogRecord dialog = ChatDialogManager.getInstance().getDialogById(AppSettings.pendingChatDialogId);

                // reset token
                AppSettings.pendingChatDialogId = "";

                // show progress
                progressBarLayout.setVisibility(View.VISIBLE);

                // start a timer
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This runs 1000 ms later on the looper of the thread that called
                        // startPendingChat, because Handler() binds to the current thread. If the
                        // label resolves to PG, no chat is opened.
                        try {
                            // skip for PG user type
                            if (UserType.fromLabel("TravelClub") != UserType.PG) {
                                onItemOpened(dialog);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    @Override
    public void onAction(BrowseActionListener.MenuAction action) {

        // Only REFRESH is handled; other actions are ignored.
        if (action == MenuAction.REFRESH) {
            // refresh contents
            try {
                // onConnect reports completion through FetchDialogsCallback. On error only a log
                // entry is written, so the list and the badge keep their previous state.
                ChatDialogManager.getInstance().onConnect(new FetchDialogsCallback() {
                    @Override
                    public void onComplete(Exception e) {
                        if (e == null) {
                            reloadAdapter();

                            // update menu item badge
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                // Posting to the main Looper keeps the tab-bar update on the UI
                                // thread, whatever thread the callback arrives on.
                                @Override
                                public void run() {
                                    try {
                                        Home.tabBar.setBadgeCount(2, ChatDialogManager.getInstance().getUnreadCount());
                                    } catch (Exception e) {
                                        DebugLog.logException(e);
                                    }
                                }
                            });
                        }else{
                            DebugLog.logException(e);
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }


    @Override
    public void onTypingChanged(boolean isTyping, String ownerDialogId) {
        // The inherited handling runs first. The badge refresh is then posted to the main Looper,
        // so this method may be entered from any thread.
        super.onTypingChanged(isTyping, ownerDialogId);

        // update menu item badge
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Home.tabBar.setBadgeCount(2, ChatDialogManager.getInstance().getUnreadCount());
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    @Override
    public void onItemOpened(ChatDialogRecord dialog) {
        // Re-entry guard: an open request made while another is in progress returns at once. Every
        // exit below clears processingChat, but the default branch clears it only when the photo
        // fetch calls back, so until then further opens are ignored.
        if (processingChat)
            return;

        processingChat = true;

        try {
            if (dialog != null) {
                DebugLog.debug("ObjectID: " + dialog.opponentUserId + ", " + dialog.opponentName);

                DebugLog.debug("__1__");

                // get user - from cache
                ClubUser opponent = ((App) getActivity().getApplication()).findUserByChatId(Integer.toString(dialog.opponentId));

                // The opponent comes from the application's user cache, keyed by opponentId as a
                // string; for example, 4711 becomes "4711". A cache miss leaves it null, skips the
                // block check, and the flow carries on.
                if (opponent != null) {
                    try {
                        DebugLog.debug("__1__: " + BlockChecker.checkAccountStatus(getActivity(), opponent));

                        // A true result from checkAccountStatus ends the open here. If the check
                        // throws, the exception is logged and the open continues.
                        if (BlockChecker.checkAccountStatus(getActivity(), opponent)) {
                            processingChat = false;
                            return;
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }

                if (opponent == null) {
                    DebugLog.debug("NULLL");
                }

                // resolveNextStep receives the current Parse user wrapped in a ClubUser and an
                // opponent that may be null. The switch below acts on the step it returns.
                DebugLog.debug("__2__: " + AccessRules.resolveNextStep(new ClubUser(ParseUser.getCurrentUser()), opponent).name());

                // check access rule
                switch (AccessRules.resolveNextStep(new ClubUser(ParseUser.getCurrentUser()), opponent)) {
                    // Both membership cases clear the guard and hide progress, then show
                    // SubscriptionPurchaseDialog under the tag "SPMC". Without a fragment manager,
                    // nothing is shown.
                    case GO_FEMALE_MC: {
                        processingChat = false;

                        progressBarLayout.setVisibility(View.INVISIBLE);

                        // prompt
                        try {
                            FragmentManager fm = getFragmentManager();
                            if (fm != null)
                                new SubscriptionPurchaseDialog().show(fm, "SPMC");
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }

                        return;
                    }

                    case GO_MALE_MC: {
                        processingChat = false;

                        progressBarLayout.setVisibility(View.INVISIBLE);

                        // prompt
                        try {
                            FragmentManager fm = getFragmentManager();
                            if (fm != null)
                                new SubscriptionPurchaseDialog().show(fm, "SPMC");
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }

                        return;
                    }

                    // Starts the email verification screen as a new task instead of opening the
                    // chat.
                    case GO_VERIFY_EMAIL: {
                        processingChat = false;
                        Intent intent = new Intent(getActivity(), EmailVerificationInformationScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                        return;
                    }

                    default: {
                        try {
                            DebugLog.debug("__3__");

                            // These final copies let the anonymous GetCallback capture the
                            // opponent and the dialog.
                            final ClubUser finalOpponent = opponent;
                            final ChatDialogRecord finalDialog = dialog;

                            // The chat only opens if the current user has this related image
                            // object. If it is null, the guard and the progress layout are reset
                            // and nothing else happens.
                            ParseImageObject imageObject = (ParseImageObject) ParseUser.getCurrentUser().getParseObject(D129523.lookup(25));

                            if (imageObject != null) {
                                DebugLog.debug("__4__");
                                imageObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        DebugLog.debug("__5__");
                                        // The guard is released here in the callback, whether or
                                        // not the fetch succeeded.
                                        processingChat = false;

                                        // photoUrl stays empty if the fetch failed or the file
                                        // lookup threw; the chat still opens, carrying the empty
                                        // value as an extra.
                                        String photoUrl = "";

                                        try {
                                            if (e == null) {
                                                photoUrl = object.getParseFile(D129523.lookup(67)).getUrl();
                                            }
                                        } catch (Exception ignored) {

                                        }

                                        try {
                                            // pass user photo url

                                            progressBarLayout.setVisibility(View.INVISIBLE);

                                            // The dialog id, the sender's chat id and the
                                            // recipient's chat id are stored on the shared
                                            // ChatDialogManager before ChatActivity is started.
                                            ChatDialogManager.getInstance().setUserLogin(finalDialog.id);

                                            // pass sender chat id
                                            ChatDialogManager.getInstance().setUserId(PrivateChatManager.requireInstance().getCurrentUser().getId());

                                            // pass recipient chat id
                                            ChatDialogManager.getInstance().setOwnerId(finalDialog.opponentId);

                                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra(D129523.lookup(59), finalDialog.opponentUserId);
                                            intent.putExtra(D129523.lookup(60), finalDialog.opponentPictureUrl);
                                            intent.putExtra(D129523.lookup(61), UserRepository.getInstance().getParseUser().getString(D129523.lookup(14)));
                                            intent.putExtra(D129523.lookup(62), photoUrl);

                                            intent.putExtra(D129523.lookup(63), ChatSource.SG);
                                            intent.putExtra(D129523.lookup(64), UserRepository.getInstance().isFemale());

                                            // Extras about the opponent are added only when the
                                            // cache lookup found the opponent.
                                            if (finalOpponent != null) {
                                                intent.putExtra(D129523.lookup(65), finalOpponent.isNotified());
                                                intent.putExtra("opponent_email", finalOpponent.getEmail());
                                            }

                                            startActivity(intent);

                                        } catch (Exception ex) {
                                            // If building or starting the intent fails, the
                                            // progress layout is still hidden.
                                            progressBarLayout.setVisibility(View.INVISIBLE);
                                            DebugLog.logException(ex);
                                        }
                                    }
                                });
                            } else {
                                processingChat = false;
                                progressBarLayout.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);

                            processingChat = false;
                            progressBarLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                // A null record only clears progress and the guard.
                DebugLog.debug("Dialog NULL");
                progressBarLayout.setVisibility(View.INVISIBLE);
                processingChat = false;
            }
        } catch (Exception e) {
            DebugLog.logException(e);

            processingChat = false;
            progressBarLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResult(Integer result, final String query) {
        try {
            // Each of the four texts is a resource string wrapped in a black font tag and parsed
            // by Html.fromHtml. It then gets a FontSpan over its whole length, and
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps that span from widening when text is inserted at its
            // ends.
            SpannableString SS1 = new SpannableString(Html.fromHtml("<font color='#000000'>" + getActivity().getResources().getString(R.string.app_name) + "</font>"));
            SS1.setSpan(new FontSpan(getActivity(), "robotoClassic.ttf"), 0, SS1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString SS2 = new SpannableString(Html.fromHtml("<font color='#000000'>" + getActivity().getResources().getString(R.string.query_username_message) + "</font>"));
            SS2.setSpan(new FontSpan(getActivity(), "robotoClassic.ttf"), 0, SS2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString SS3 = new SpannableString(Html.fromHtml("<font color='#000000'>" + getActivity().getResources().getString(R.string.yes_option) + "</font>"));
            SS3.setSpan(new FontSpan(getActivity(), "robotoClassic.ttf"), 0, SS3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString SS4 = new SpannableString(Html.fromHtml("<font color='#000000'>" + getActivity().getResources().getString(R.string.cancel_option) + "</font>"));
            SS4.setSpan(new FontSpan(getActivity(), "robotoClassic.ttf"), 0, SS4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(SS1);
            builder.setMessage(SS2);
            // Yes filters by query and then refreshes badge slot 2. Each step has its own try, so
            // a failed filter still updates the badge.
            builder.setPositiveButton(SS3,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                filterByQuery(query);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }

                            // update menu item badge
                            try {
                                Home.tabBar.setBadgeCount(2, ChatDialogManager.getInstance().getUnreadCount());
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    });

            // Cancel has an empty handler; the AlertDialog closes itself on a button click.
            builder.setNegativeButton(SS4,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            builder.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    @Override
    public void onTextClick(String username) {
        super.onTextClick(username);

        // Only one profile lookup runs at a time. The cache-hit branch and the query callback
        // clear queryRunning.
        if (queryRunning)
            return;
        else
            queryRunning = true;

        try {
            // first check if user is in the cache
            final ClubUser user = ((App) getActivity().getApplication()).findUserByChatId(username);

            // The tapped username is first tried against the cache. On a miss, a Parse query
            // matches it on one user field and includes the related object, so the fetched user
            // arrives with that object loaded.
            if (user == null) {
                final ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo(D129523.lookup(29), username);
                query.include(D129523.lookup(25));

                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> list, ParseException e) {
                        try {
                            queryRunning = false;

                            if (e == null) {
                                // Only the first match is opened. An error or an empty list opens
                                // nothing.
                                if (list.size() > 0) {
                                    // open profile
                                    openProfile(new ClubUser(list.get(0)));
                                }
                            }
                        } catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                    }
                });
            } else {
                queryRunning = false;

                // open profile
                openProfile(user);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    private void openProfile(ClubUser user) {
        // The screen depends on how the label "TravelClub" resolves: MC opens ProfileOthers, PG
        // opens PGProfileOther, and any other type opens nothing. In both cases the user is stored
        // as the repository's selected user before the activity starts, and the boolean extra is
        // false.
        switch (UserType.fromLabel("TravelClub")) {
            case MC: {
                // set to selected user
                UserRepository.getInstance().setSelectedUser(user);

                // open profile page
                Intent intent = new Intent(getContext(), ProfileOthers.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(D129523.lookup(13), false);
                getContext().startActivity(intent);
                break;
            }

            case PG: {
                // set to selected user
                UserRepository.getInstance().setSelectedUser(user);

                // open profile page
                Intent intent = new Intent(getContext(), PGProfileOther.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(D129523.lookup(13), false);
                getContext().startActivity(intent);
                break;
            }
        }
    }
}
