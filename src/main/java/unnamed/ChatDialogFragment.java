/*
 * Shows the chat dialogs held by ChatManager as a vertical RecyclerView list with pull-to-refresh,
 * and acts as a ChatManager listener only between onResume and onPause. Each update builds a new
 * DialogListAdapter from ChatManager.getInstance().getDialogs() and swaps it into the list. This
 * happens when the view is created, when typing state changes, when a refresh finishes and when a
 * query is filtered. Row clicks go through the current adapter to onItemOpened, an empty hook for
 * subclasses. The shared image loader is paused while the list is moving so image work waits until
 * scrolling stops.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ChatDialogFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        ChatListener,
        ItemClickListener {

    public static int unsetIndex = -1;
    public static int unsetOffset = -1;
    /**
     * Passed into every DialogListAdapter this fragment builds, so a change only shows once the
     * adapter is next rebuilt.
     */
    public boolean enabled;

    private RecyclerView recyclerView;
    protected RelativeLayout progressBarLayout;

    private SwipeRefreshLayout swipeRefreshLayout;
    private DialogListAdapter adapter;
    /**
     * Created in onCreate, so reloadAdapter and onTypingChanged must not run before onCreate or
     * they dereference null.
     */
    private Handler uiHandler;


    private void createRecyclerView(View view) {
        System.out.println("DialogFragment - createRecyclerView");
        recyclerView = view.findViewById(R.id.rv_dialog_rv_list_view);
        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // Dragging and settling both pause the ImageLoader singleton and idle resumes it, so
        // pending image loads for rows wait until the list comes to rest.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch(newState) {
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("DialogFragment - onCreate");
        super.onCreate(savedInstanceState);
        // A no-argument Handler binds to the looper of the calling thread, which for fragment
        // lifecycle callbacks is the main thread, so runnables posted through it later touch views
        // on that thread.
        uiHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("DialogFragment - onCreateView");
        View view = inflater.inflate(R.layout.dialog_fragment, container, false);

        createRecyclerView(view);

        this.progressBarLayout = view.findViewById(R.id.ly_chat_dialog_progress_bar_layout);

        swipeRefreshLayout = view.findViewById(R.id.srl_chat_dialog_fragment_swipe);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.chat_orange_color_1));
        swipeRefreshLayout.setOnRefreshListener(this);

        // The overlay starts hidden; it is protected so subclasses can show it during long work.
        this.progressBarLayout.setVisibility(View.INVISIBLE);
        // Swallow clicks so they don't reach the views underneath.
        this.progressBarLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        // reloadAdapter posts rather than runs, so the first adapter is attached only after this
        // method has returned the view.
        reloadAdapter();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so chat events reach this fragment only while it
        // is resumed.
        ChatManager.getInstance().addListener(this);
        System.out.println("DialogFragment - onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("DialogFragment - onPause");

        try {
            if(swipeRefreshLayout != null) {
                // Stops any spinner left running by an unfinished refresh, so it is not still
                // animating when the fragment comes back.
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.destroyDrawingCache();
                swipeRefreshLayout.clearAnimation();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        // After this, ChatManager callbacks such as onTypingChanged are no longer delivered here.
        ChatManager.getInstance().removeListener(this);
    }

    @Override
    public void onConnectionChanged(ConnectionState status) {
        DebugLog.info("QB Status: " + status.toString());
    }

    @Override
    public void onTypingChanged(boolean isMyself, String typingId) {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unlike reloadAdapter this does not check recyclerView for null. A
                        // failure here, including a null getActivity() after detach, is caught and
                        // logged.
                        adapter = new DialogListAdapter(ChatDialogFragment.this.getActivity().getApplicationContext(), ChatManager.getInstance().getDialogs(), ChatDialogFragment.this, enabled, ChatDialogFragment.this);
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });
        } catch(Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Runs later on the uiHandler thread. It does nothing if the view has not been created yet,
     * and any exception from a detached fragment is logged instead of thrown.
     */
    protected void reloadAdapter() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(recyclerView != null) {
                        adapter = new DialogListAdapter(ChatDialogFragment.this.getActivity().getApplicationContext(), ChatManager.getInstance().getDialogs(), ChatDialogFragment.this, enabled, ChatDialogFragment.this);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    public void onResult(Integer code, String message) {
        // Leave empty.
    }

    /**
     * Hands the query to ChatManager.sendMessage with a null second argument. It then rebuilds the
     * adapter at once on the caller's thread, not through uiHandler.
     */
    public void filterByQuery(String query) {
        try {
            ChatManager.getInstance().sendMessage(query, null);
            adapter = new DialogListAdapter(this.getActivity().getApplicationContext(), ChatManager.getInstance().getDialogs(), this, this.enabled, this);
            this.recyclerView.setAdapter(adapter);
        } catch (Exception exc) {
            DebugLog.logException(exc);
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            if (adapter != null) {
                // The position is resolved against the adapter in place now, which may be newer
                // than the one that drew the row; a null record is ignored.
                ChatDialogRecord selectedItem = adapter.getDialog(position);
                if(selectedItem != null) {
                    this.onItemOpened(selectedItem);
                }
            }
        } catch(Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public void onTextClick(String text) {
    }

    /**
     * Empty by default; subclasses override it to open the chosen dialog.
     */
    public void onItemOpened(ChatDialogRecord dialog) {
        // Try overriding to do your thing...
    }

    @Override
    public void onRefresh() {
        try {
            // The callback's exception argument is not checked. On success or failure alike it
            // posts to the main looper, stops the spinner and reloads the list.
            ChatManager.getInstance().onConnect(new FetchDialogsCallback() {
                @Override
                public void onComplete(Exception e) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                reloadAdapter();
                            } catch (Exception ex) {
                                DebugLog.logException(ex);
                            }
                        }
                    });
                }
            });
        } catch(Exception ex) {
            DebugLog.logException(ex);
            // Stops the spinner directly when the refresh request itself threw.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
