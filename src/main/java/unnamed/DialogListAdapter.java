/*
 * Shows the list of chat dialogs, one row per ChatDialogRecord, with name, last-message preview,
 * time, unread count, online and verified icons, and a rounded opponent picture. The inner holder
 * is non-static, so it reads the adapter's list, fonts, gender flag and listeners directly. The
 * adapter constructor therefore has to load the fonts before any holder is created. Each bind
 * installs three click handlers: the row body reports its position, the picture reports the
 * opponent id as text, and the delete button passes the opponent and dialog ids to the fragment.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DialogListAdapter extends SwipeListAdapter<RecyclerView.ViewHolder> {

    /**
     * Row holder for the mc_recyclerview_item layout. Holders are reused, so bind overwrites the
     * states it sets on every call.
     */
    public class DialogViewHolder extends RecyclerView.ViewHolder {

        private TextView roomNameView;
        private TextView lastMessageView;
        private TextView timeView;
        private ImageView verifiedIcon;
        private ImageView roomImage;
        private ImageView onlineIcon;
        private ProgressBar loadingProgress;
        private RelativeLayout imageClickLayout;
        private SwipeLayout swipeLayout;
        private Button deleteButton;
        private TextView unreadCountView;
        private RelativeLayout contentLayout;

        private DialogViewHolder(View itemView) {
            super(itemView);
            roomNameView = itemView.findViewById(R.id.tv_chat_dialog_room_name);
            lastMessageView = itemView.findViewById(R.id.tv_chat_dialog_last_message);
            timeView = itemView.findViewById(R.id.tv_chat_dialog_time);
            verifiedIcon = itemView.findViewById(R.id.iv_chat_dialog_is_verified);
            onlineIcon = itemView.findViewById(R.id.iv_chat_dialog_is_online);
            roomImage = itemView.findViewById(R.id.iv_chat_dialog_room_image);
            loadingProgress = itemView.findViewById(R.id.pb_chat_dialog_list_row_progressbar);
            imageClickLayout = itemView.findViewById(R.id.ly_chat_dialog_room_image_click_layout);
            swipeLayout = itemView.findViewById(R.id.swipe);
            deleteButton = itemView.findViewById(R.id.btn_chat_dialog_delete_button);
            unreadCountView = itemView.findViewById(R.id.tv_chat_dialog_un_read_message_count);
            contentLayout = itemView.findViewById(R.id.ly_chat_dialog_rc_content_layout);
            // Uses the outer adapter's fonts, which its constructor has already loaded.
            roomNameView.setTypeface(classicTypeface);
            lastMessageView.setTypeface(condensedLightTypeface);
            lastMessageView.setTypeface(condensedLightTypeface);
            unreadCountView.setTypeface(condensedLightTypeface);
        }

        public void bind(final int position) {
            // The swipe mode is set again on each bind, so a reused row keeps the same LayDown
            // behaviour.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            final ChatDialogRecord dialog = dialogs.get(position);
            // The position captured here is used when the click happens. Exceptions, including one
            // from a null listener, are logged.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clickListener.onItemClick(position);
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
            // A null record leaves the row's texts and images as the previous bind left them. Only
            // the delete handler is still replaced.
            if (dialog != null) {
                DebugLog.error("Dialog Opponent: " + dialog.opponentName + ", " + dialog.opponentUserId);
                if (dialog.lastMessage != null && !dialog.lastMessage.isEmpty()) {
                    // A fixed placeholder text and a /gift/ prefix are shown as short labels built
                    // from HTML entities instead of the raw body.
                    if (dialog.lastMessage.equals("This is a photo. Update your app to the newest version to view it.")) {
                        lastMessageView.setText(Html.fromHtml("&#x1F4F7; Photo"));
                    } else if (dialog.lastMessage.startsWith("/gift/")) {
                        lastMessageView.setText(Html.fromHtml("&#x1F4B8; Gift"));
                    } else {
                        // Other messages get the same two brand-string replacements as the chat
                        // rows.
                        String tmpChatMessage = dialog.lastMessage;
                        try {
                            tmpChatMessage = tmpChatMessage.replace("SupportGirls", AppConfig.appName);
                            tmpChatMessage = tmpChatMessage.replace("ModelClub", AppConfig.appName);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                        lastMessageView.setText(tmpChatMessage);
                    }
                    timeView.setText(DurationFormatter.format(itemView.getContext(), dialog.lastMessageSentDate * 1000L));
                } else {
                    lastMessageView.setText(R.string.chat_no_last_message);
                    // With no last message, a date above 100000 is still formatted. Otherwise, for
                    // example a date of 0, the fixed 1000 ms instant is formatted instead.
                    if (dialog.lastMessageSentDate > 100000) {
                        timeView.setText(DurationFormatter.format(itemView.getContext(), dialog.lastMessageSentDate * 1000L));
                    } else {
                        timeView.setText(DurationFormatter.format(itemView.getContext(), 1000l));
                    }
                }
                // Unread dialogs colour the preview with message_red and show the count. Otherwise
                // the counter text resets to 0 and is hidden with INVISIBLE, so its space stays
                // reserved.
                if (dialog.newMessageCount > 0) {
                    lastMessageView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.message_red));
                    unreadCountView.setText(String.format(Locale.US, "%d", dialog.newMessageCount));
                    unreadCountView.setVisibility(View.VISIBLE);
                } else {
                    lastMessageView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.chat_dark_gray));
                    unreadCountView.setText("0");
                    unreadCountView.setVisibility(View.INVISIBLE);
                }
                if (dialog.opponentName != null && !dialog.opponentName.isEmpty()) {
                    // A case-insensitive match on a fixed account name is displayed as Support. A
                    // null or empty name falls back to a string resource.
                    if (dialog.opponentName.equalsIgnoreCase("ModelClub"))
                        roomNameView.setText("Support");
                    else
                        roomNameView.setText(dialog.opponentName);
                } else {
                    roomNameView.setText(R.string.chat_no_name);
                }
                try {
                    // The threshold is 20 minutes ago: activity 15 minutes old
                    // shows the icon, 25 minutes old hides it.
                    Date onlineCutoff = new Date(new Date().getTime() - TimeUnit.MINUTES.toMillis(20));
                    // lastOnline is used directly as epoch milliseconds, so a value of 0 falls
                    // long before the cutoff and hides the icon.
                    Date dateActivityTime = new Date(dialog.lastOnline);
                    if (onlineCutoff.before(dateActivityTime)) {
                        onlineIcon.setVisibility(View.VISIBLE);
                    } else {
                        onlineIcon.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    onlineIcon.setVisibility(View.INVISIBLE);
                }
                verifiedIcon.setVisibility(dialog.isVerified ? View.VISIBLE : View.INVISIBLE);
                // The placeholder follows the adapter-wide isMale flag and is passed three times
                // to the loader.
                int placeHolder = isMale ? R.drawable.mc_chat_dialog_male_picture_place_holder : R.drawable.mc_chat_dialog_female_picture_place_holder;
                // the load callback reads the progress bar back from the image's tag
                roomImage.setTag(loadingProgress);
                // Corners use the room picture radius with a 1-pixel margin, via
                // RoundedBitmapDisplayer's two-argument constructor.
                ImageDisplay imgDisplay = new ImageDisplay(roomImage, dialog.opponentPictureUrl, placeHolder, placeHolder, placeHolder,
                        false, true, false, true, null,
                        new RoundedBitmapDisplayer((int) itemView.getContext().getResources().getDimension(R.dimen.mc_chat_dialog_content_room_picture_round_radius), 1));
                imgDisplay.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                    @Override
                    public void onResult(String uri, View view, Bitmap loadedImage) {
                        // Hides the bar when there was no URL or a bitmap loaded. The bar is read
                        // from the view's tag, so a missing or wrong tag is caught and logged.
                        if (uri == null || uri.isEmpty() || loadedImage != null) {
                            try {
                                ProgressBar progressBar = (ProgressBar) view.getTag();
                                progressBar.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    }

                    @Override
                    public void onFinished(View view) {
                        try {
                            ProgressBar progressBar = (ProgressBar) view.getTag();
                            progressBar.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
                // Reports the opponent id as a decimal string through onTextClick, reading the
                // dialog at the bound position again when tapped.
                imageClickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ChatDialogRecord tmpDial = dialogs.get(position);
                            if (clickListener != null) {
                                clickListener.onTextClick(Integer.toString(tmpDial.opponentId));
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
            }
            // Set outside the null check, so it is replaced on every bind. A null record or
            // listener makes the tap do nothing.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ChatDialogRecord tmpDialog = dialogs.get(position);
                        if (dialogActionListener != null && tmpDialog != null) {
                            dialogActionListener.onResult(tmpDialog.opponentId, tmpDialog.id);
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Receives delete taps through onResult(opponentId, dialogId).
     */
    private ChatDialogFragment dialogActionListener;
    /**
     * Held by reference. A null list passed to the constructor becomes an empty list, so
     * getItemCount has a list to size.
     */
    private List<ChatDialogRecord> dialogs;
    /**
     * Chooses the male or female placeholder for room pictures.
     */
    private boolean isMale;
    private Typeface condensedLightTypeface;
    private Typeface classicTypeface;
    private ItemClickListener clickListener;

    /**
     * Any exception, such as one from an index outside 0 to size-1, returns null instead.
     */
    public ChatDialogRecord getDialog(int index) {
        try {
            return dialogs.get(index);
        } catch (Exception ex) {
            return null;
        }
    }

    public DialogListAdapter(Context context, List<ChatDialogRecord> dialogs, ChatDialogFragment dialogActionListener, boolean isMale, ItemClickListener clickListener) {
        this.dialogActionListener = dialogActionListener;
        this.dialogs = dialogs;
        this.isMale = isMale;
        this.clickListener = clickListener;
        if (this.dialogs == null) {
            this.dialogs = new ArrayList<>();
        }
        DebugLog.error("ABCDE: " + this.dialogs.size());
        // Loaded once per adapter, before any holder exists, and applied by DialogViewHolder's
        // constructor.
        condensedLightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/robotoCondensedLight.ttf");
        classicTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/robotoClassic.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return new DialogViewHolder(
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.mc_recyclerview_item, viewGroup, false));
    }

    /**
     * onCreateViewHolder here only returns DialogViewHolder, so the cast matches it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DialogViewHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return dialogs.size();
    }
}
