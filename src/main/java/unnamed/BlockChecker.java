/*
 * Static helpers carry out actions on another member: starting a call, opening a chat, toggling a
 * favorite, sending a request, removing a match and liking. Call and chat first ask AccessRules
 * for the next step, based on the cached signed-in user and the target. When a subscription or
 * email verification is required, they show the subscription dialog or the verification screen
 * instead. Chat also stops early when checkAccountStatus has shown a ban or deletion dialog. The
 * network actions go through UserRepository, ChatManager or ParseCloud callbacks and report
 * results by toast, log or a new activity. Most callbacks wrap their work in try/catch and only
 * log failures.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.Toast;

import com.privemex.modelclub.core.App;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParsePair;
import com.privemex.modelclub.ui.activities.ChatActivity;
import com.privemex.modelclub.ui.activities.EmailVerificationInformationScreen;
import com.privemex.modelclub.ui.activities.PGMatch;
import com.privemex.modelclub.ui.activities.PGPartyShop;
import com.privemex.modelclub.ui.activities.ProfileOthers;
import com.privemex.sc.D129523;
import com.karumi.dexter.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class BlockChecker {

    /**
     * Routes a call request by the resolved step. The subscription steps need a non-null
     * FragmentManager, or nothing is shown. The email step opens the verification screen. Any
     * other step starts a call through CallManager.peekInstance(), and its exceptions are only
     * logged.
     */
    public static void handleAction(final App app,final ClubUser chatter,final Context frm, FragmentManager frgManager) {

        // Both the male and the female subscription step lead to the same dialog.
        switch (AccessRules.resolveNextStep(UserRepository.getInstance().getCachedUser(),chatter)){

            case GO_MALE_MC:
            case GO_FEMALE_MC:

                if(frgManager != null) {
                    // The dialog is tagged SPMC; if show() throws, the failure is logged and no
                    // call is started.
                    try { new SubscriptionPurchaseDialog().show(frgManager,"SPMC");}catch (Exception e){DebugLog.logException(e);}
                }

                break;

            case GO_VERIFY_EMAIL:

                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
                Intent verifyScreen = new Intent(frm,EmailVerificationInformationScreen.class);
                verifyScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                frm.startActivity(verifyScreen);
                break;

            default:
                try { CallManager.peekInstance().startCall(app,chatter,frm); } catch (Exception e){ DebugLog.logException(e); }
                break;
        }


    }

    /**
     * Opens or creates the chat with user, in order. A null user is only logged. A true result
     * from checkAccountStatus ends the method. Then the same AccessRules gating as handleAction
     * applies, and only the default step reaches the chat.
     */
    public static void openChat(final Context context, final ClubUser user, boolean defaultMessage, FragmentManager manager){
        if(user == null){
            DebugLog.infoTagged(DebugLog.tag,"Global User is NULL");
            return;
        }
        // Runs before the access check, so a banned or deleted target gets its dialog instead of
        // the subscription or verification step; an exception here is logged and the flow
        // continues.
        try {if (checkAccountStatus(context,user)){ return; }} catch (Exception e){DebugLog.logException(e);}


        switch (AccessRules.resolveNextStep(UserRepository.getInstance().getCachedUser(),user)){

            case GO_MALE_MC:
            case GO_FEMALE_MC:

                if(manager != null) {
                    try { new SubscriptionPurchaseDialog().show(manager,"SPMC");}catch (Exception e){DebugLog.logException(e);}
                }

                break;

            case GO_VERIFY_EMAIL:

                Intent verifyScreen = new Intent(context,EmailVerificationInformationScreen.class);
                verifyScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(verifyScreen);
                break;

            default:

                // Fallbacks kept when a getter below throws: the name stays No Name and the image
                // URL stays empty.
                String user2Name = "No Name";String user2ImageUrl = "";int opponentChatId = 0;

                try{ user2Name = user.getClubName();}catch (Exception e){ DebugLog.logException(e); }
                try{ user2ImageUrl = user.getProfileImageUrl();}catch (Exception e){ DebugLog.logException(e); }
                // The chat user id must parse as an int. Otherwise -1 is used, and that value
                // becomes the key for the dialog lookup below.
                try{ opponentChatId = Integer.parseInt(user.getChatUserId());}catch (Exception e){DebugLog.logException(e);opponentChatId=-1;}

                try{
                    // An existing dialog for this opponent id is used at once. Otherwise one is
                    // created through sendObjectMessage, and the chat opens only from its
                    // callback.
                    final ChatDialogRecord dialog0 = ChatManager.getInstance().getDialogByOpponentId(opponentChatId);
                    if (dialog0 == null) {
                        // Sends the target's name, image URL, chat id and object id; when the
                        // callback reports an exception, nothing opens and the user sees no
                        // message.
                        ChatManager.getInstance().sendObjectMessage(user2Name,user2ImageUrl,opponentChatId,user.getObjectId(),new ChatDialogCallback() {
                            @Override
                            public void onResult(ChatDialogRecord chatDialog, Exception ex) {
                                String imageUrl = "";
                                // Second photo URL from the signed-in user's image object; any
                                // failure on the way leaves it empty, and the chat still opens.
                                try{ imageUrl = ((ParseImageObject) UserRepository.getInstance().getParseUser().getParseObject(D129523.lookup(25))).getSecondPhoto().getUrl(); }catch (Exception e){ DebugLog.logException(e); }
                                final String finalImageUrl = imageUrl;
                                try{
                                    if (ex == null) {
                                        // Points the shared ChatManager at this dialog before
                                        // launching: the dialog id as login, the current
                                        // private-chat user id, and the opponent id. The opponent
                                        // id goes through Integer.valueOf, which throws on a
                                        // non-numeric value, so the catch skips the launch.
                                        ChatManager.getInstance().setUserLogin(chatDialog.id);
                                        ChatManager.getInstance().setUserId(PrivateChatManager.requireInstance().getCurrentUser().getId());
                                        ChatManager.getInstance().setOwnerId(Integer.valueOf(chatDialog.opponentId));
                                            // The extras carry both sides' names and pictures,
                                            // source SG, the female flag, the target's notified
                                            // flag and email. The branch for an existing dialog
                                            // builds the same set, so a change must be made in
                                            // both places.
                                            Intent chatIntent = new Intent(context, ChatActivity.class);
                                            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            chatIntent.putExtra(D129523.lookup(59),chatDialog.opponentName);
                                            chatIntent.putExtra(D129523.lookup(60),chatDialog.opponentPictureUrl);
                                            chatIntent.putExtra(D129523.lookup(61),UserRepository.getInstance().getParseUser().getString(D129523.lookup(14)));
                                            chatIntent.putExtra(D129523.lookup(62), finalImageUrl);
                                            chatIntent.putExtra(D129523.lookup(63),ChatSource.SG);
                                            chatIntent.putExtra(D129523.lookup(64),UserRepository.getInstance().isFemale());
                                            chatIntent.putExtra(D129523.lookup(65),user.isNotified());
                                            chatIntent.putExtra("opponent_email",user.getEmail());
                                        context.startActivity(chatIntent);
                                    }
                                }catch (Exception e){
                                    DebugLog.logException(e);
                                }

                            }
                        });

                    } else {
                        // Same steps as the callback path, but run at once with the found dialog;
                        // an exception here, including from Integer.valueOf, reaches the outer
                        // catch and no chat opens.
                        String imageUrl = "";
                        try{ imageUrl = ((ParseImageObject) UserRepository.getInstance().getParseUser().getParseObject(D129523.lookup(25))).getSecondPhoto().getUrl(); }catch (Exception e){ DebugLog.logException(e); }
                        ChatManager.getInstance().setUserLogin(dialog0.id);
                        ChatManager.getInstance().setUserId(PrivateChatManager.requireInstance().getCurrentUser().getId());
                        ChatManager.getInstance().setOwnerId(Integer.valueOf(dialog0.opponentId));
                        Intent chatIntent = new Intent(context, ChatActivity.class);
                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        chatIntent.putExtra(D129523.lookup(59),dialog0.opponentName);
                        chatIntent.putExtra(D129523.lookup(60),dialog0.opponentPictureUrl);
                        chatIntent.putExtra(D129523.lookup(61),UserRepository.getInstance().getParseUser().getString(D129523.lookup(14)));
                        chatIntent.putExtra(D129523.lookup(62), imageUrl);
                        chatIntent.putExtra(D129523.lookup(63),ChatSource.SG);
                        chatIntent.putExtra(D129523.lookup(64),UserRepository.getInstance().isFemale());
                        chatIntent.putExtra(D129523.lookup(65),user.isNotified());
                        chatIntent.putExtra("opponent_email",user.getEmail());
                        context.startActivity(chatIntent);
                    }
                }catch (Exception e){DebugLog.logException(e);}

                break;
        }


    }

    /**
     * Passes both users and the defaultM flag to toggleFavorite and only logs the result name,
     * with no UI feedback; a null response makes the switch throw, which is caught and logged.
     */
    public static void addFavorite(final ClubUser from, ClubUser to, boolean defaultM){

        UserRepository.getInstance().toggleFavorite(from, to, defaultM, new ParseResultCallback<UserRepository.FavoriteResult>() {
            @Override
            public void onResult(UserRepository.FavoriteResult response, ParseException error) {
                try{
                    switch (response) {
                        case SUCCESS: DebugLog.info("Add Favorite: SUCCESS"); break;
                        case FOUND_UN_ADDED: DebugLog.info("Add Favorite: FOUND_UN_ADDED");break;
                        case UN_FOUND_UN_ADDED: DebugLog.info("Add Favorite: UN_FOUND_UN_ADDED");break;
                        case FAILED: DebugLog.info("Add Favorite: FAILED"); break;
                        case UNKNOWN_ERROR: DebugLog.info("Add Favorite: UNKNOWN_ERROR"); break;
                    }
                }catch (Exception e){DebugLog.logException(e);}

            }
        });

    }

    /**
     * Submits the message and type for the pair through UserRepository.reportUser. A short toast
     * shows for SUCCESS, SENT_BEFORE or FAILED, any other result shows nothing, and a null
     * response is caught and logged.
     */
    public static void sendMatchRequest(final Context cxt, ParseUser from, ParseUser to, String message, String type) {
        UserRepository.getInstance().reportUser(from, to, message, type, new ParseResultCallback<UserRepository.ReportResult>() {
            @Override
            public void onResult(UserRepository.ReportResult response, ParseException error) {
                try{
                    switch (response) {
                        case SUCCESS:
                            Toast.makeText(cxt,cxt.getResources().getString(R.string.request_post_success),Toast.LENGTH_SHORT).show();
                            break;
                        case SENT_BEFORE:
                            Toast.makeText(cxt,cxt.getResources().getString(R.string.request_post_sent_before),Toast.LENGTH_SHORT).show();
                            break;
                        case FAILED:
                            Toast.makeText(cxt,cxt.getResources().getString(R.string.request_post_failed),Toast.LENGTH_SHORT).show();
                            break;
                    }
                }catch (Exception e){DebugLog.logException(e);}

            }
        });
    }

    /**
     * Blocks the target through UserRepository.blockUser. On SUCCESS a long toast shows and cxt is
     * cast to ProfileOthers and finished, so cxt must be that activity; otherwise the cast throws
     * after the toast and is only logged. FAILED shows a toast.
     */
    public static void removeMatch(final Context cxt, ParseUser from, ParseUser to) {
        UserRepository.getInstance().blockUser(from, to, new ParseResultCallback<UserRepository.BlockResult>() {
            @Override
            public void onResult(UserRepository.BlockResult response, ParseException error) {
                try{
                    switch (response) {
                        case SUCCESS:
                            Toast.makeText(cxt,cxt.getResources().getString(R.string.remove_user_success),Toast.LENGTH_LONG).show();
                            ((ProfileOthers)cxt).finish();
                            break;
                        case FAILED:
                            Toast.makeText(cxt,cxt.getResources().getString(R.string.remove_user_failed),Toast.LENGTH_LONG).show();
                            break;
                    }
                }catch (Exception e){DebugLog.logException(e);}


            }
        });
    }

    /**
     * Shows a dialog for a banned or deleted account and returns true only when one was shown; an
     * exception before that gives false. The text and the kill flag depend on whether userProfile
     * is the signed-in Parse user: for one's own account OK ends the app, for another user it only
     * closes the dialog.
     */
    public static boolean checkAccountStatus(Context context,ClubUser userProfile){
        boolean showMessage = false;
        try {
            // createProfile is built twice, once for this log line and once for the switch; a
            // failure in either lands in the catch and the result is false.
            DebugLog.error("Username: " + userProfile.getUsername() + "..,"+" " + UserRepository.getInstance().createProfile(userProfile).getStatus().name());
            DebugLog.error("UserObjectId: " + userProfile.getUser().getObjectId());

            // Only BANNED and DELETED act; every other status leaves the result false.
            switch (UserRepository.getInstance().createProfile(userProfile).getStatus()){
                case BANNED:
                    // A ban with 0 or fewer days left shows nothing: markUserActive is called, the
                    // result stays false and the caller carries on.
                    if (userProfile.getDaysRemaining() > 0){
                        if(userProfile.getObjectId().equals(UserRepository.getInstance().getParseUser().getObjectId())){
                            // Own account: the repeated comparison is true here, so kill is true,
                            // and the remaining days go into the message.
                            showBanDialog(context,R.string.mc_bl_ts_txt,userProfile.getObjectId().equals(UserRepository.getInstance().getParseUser().getObjectId()),userProfile.getDaysRemaining());
                            showMessage = true;
                        } else {
                            // Another user's account: the repeated comparison is false here, so OK
                            // only closes the dialog.
                            showBanDialog(context,R.string.mc_bl_ts_txt2,userProfile.getObjectId().equals(UserRepository.getInstance().getParseUser().getObjectId()),userProfile.getDaysRemaining());
                            showMessage = true;
                        }


                    } else {
                        UserRepository.getInstance().markUserActive();
                    }
                    break;
                case DELETED:
                    // Deleted accounts get the dialog whatever their day count; the same
                    // own-account test picks the text and whether OK ends the app.
                    if(userProfile.getObjectId().equals(UserRepository.getInstance().getParseUser().getObjectId())){
                        showDeletedDialog(context,R.string.mc_bl_nex_txt,userProfile.getObjectId().equals(UserRepository.getInstance().getParseUser().getObjectId()));
                        showMessage = true;
                    } else {
                        showDeletedDialog(context,R.string.mc_bl_nex_txt2,userProfile.getObjectId().equals(UserRepository.getInstance().getParseUser().getObjectId()));
                        showMessage = true;
                    }
                    break;
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }
        return showMessage;

    }



    private static void showBanDialog(Context ctx,int res,boolean kill){
        showBanDialog(ctx,res,kill,new ClubUser(UserRepository.getInstance().getParseUser()).getDaysRemaining());
    }

    /**
     * Builds an AlertDialog whose title (app name), message and OK label are each wrapped in a
     * font-colour HTML tag and given a FontSpan over their full length. The message resource is
     * used as a format string with the day count passed as a string. It therefore needs a %s
     * placeholder; a %d would throw, and the dialog would not show, leaving only a log entry.
     */
    private static void showBanDialog(Context ctx,int res,boolean kill,int days){
        try {
            // The day count shown is the one passed in for the profile being checked.
            String daysRemaining = Integer.toString(days);
            String message = ctx.getResources().getString(res);
            message = String.format(message,daysRemaining);

            SpannableString s = new SpannableString(Html.fromHtml("<font color='#000000'>" + ctx.getResources().getString(R.string.app_name) + "</font>"));
            s.setSpan(new FontSpan(ctx, "robotoClassic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString s2 = new SpannableString(Html.fromHtml("<font color='#000000'>" + message + "</font>"));
            s2.setSpan(new FontSpan(ctx, "robotoClassic.ttf"), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString s3 = new SpannableString(Html.fromHtml("<font color='#000000'>" + ctx.getResources().getString(R.string.str_ok_with_a_cap) + "</font>"));
            s3.setSpan(new FontSpan(ctx, "robotoClassic.ttf"), 0, s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(s);
            builder.setMessage(s2);
            // Cancelable: dismissing with back or an outside touch skips the OK listener, so the
            // app is not ended even when kill is true.
            builder.setCancelable(true);
            builder.setPositiveButton(s3, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try{
                        if (kill) {
                            AppSettings.getInstance().killApp();
                        }
                    }catch (Exception e){DebugLog.logException(e);}

                }
            });
            builder.show();
        }catch (Exception e){DebugLog.logException(e);}
    }

    /**
     * Same styled dialog as showBanDialog, but the message resource is shown without formatting
     * and has no day count.
     */
    private static void showDeletedDialog(Context ctx,int res,boolean kill){

        try{
            SpannableString s = new SpannableString(Html.fromHtml("<font color='#000000'>" + ctx.getResources().getString(R.string.app_name) + "</font>"));
            s.setSpan(new FontSpan(ctx, "robotoClassic.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString s2 = new SpannableString(Html.fromHtml("<font color='#000000'>" + ctx.getResources().getString(res) + "</font>"));
            s2.setSpan(new FontSpan(ctx, "robotoClassic.ttf"), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString s3 = new SpannableString(Html.fromHtml("<font color='#000000'>" + ctx.getResources().getString(R.string.str_ok_with_a_cap) + "</font>"));
            s3.setSpan(new FontSpan(ctx, "robotoClassic.ttf"), 0, s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setIcon(AppSettings.getPrimaryIconRes());
            builder.setTitle(s);
            builder.setMessage(s2);
            builder.setCancelable(true);
            builder.setPositiveButton(s3, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        if (kill) {
                            AppSettings.getInstance().killApp();
                        }
                    }catch (Exception e){DebugLog.logException(e);}
                }
            });
            builder.show();
        }catch (Exception e){DebugLog.logException(e);}
    }

    /**
     * Returns false with no request when canPairWith refuses, or when the seat count is zero or below;
     * the latter also opens the shop. Otherwise it returns true before the server answers.
     */
    public static boolean likeUser(final Context context, final ClubUser userProfile) {
        // canPairWith is decided on the cached signed-in user; a refusal returns before anything
        // is changed.
        if (!UserRepository.getInstance().getCachedUser().canPairWith(userProfile))
            return false;

        if (UserRepository.getInstance().getCachedUser().getSeatCount() <= 0) {
            // Unlike the verification and chat launches, this intent has no
            // FLAG_ACTIVITY_NEW_TASK, so context should be an Activity.
            Intent remainIntent = new Intent(context, PGPartyShop.class);
            context.startActivity(remainIntent);
            return false;
        }

        // Set before the server answers. Only the error branch resets it, so a failure inside the
        // success branch leaves the profile marked liked.
        userProfile.setLiked(true);
        UserRepository.getInstance().sendClubberAction(userProfile, UserRepository.ClubberAction.LIKE, new ParseResultCallback<HashMap<String, Object>>() {
            @Override
            public void onResult(HashMap<String, Object> result, ParseException error) {

                try{
                    if (error == null) {
                        DebugLog.error("_9_");

                        // A missing whatUsed or pair, or a value of the wrong type, throws here;
                        // the catch logs it and no match screen opens.
                        int whatUsed = (int) result.get("whatUsed");
                        ParsePair pair = (ParsePair) result.get("pair");
                        // Only a pair status of 17 opens the match screen with the pair's object
                        // id; other statuses end without any UI.
                        if (pair.getStatus() == 17) {
                            //Eslesme olmus.
                            Intent intent = new Intent(context, PGMatch.class);
                            intent.putExtra("extra_pair_object_id", pair.getObjectId());
                            context.startActivity(intent);
                        }
                    } else {
                        DebugLog.error("_10_");
                        DebugLog.logException(error);
                        userProfile.setLiked(false);
                        // These two codes open the shop, just as a seat count of zero or below
                        // does before the request.
                        if (error.getCode() == 10001 || error.getCode() == 10002) {
                            Intent remainIntent = new Intent(context, PGPartyShop.class);
                            context.startActivity(remainIntent);
                        }
                    }
                }catch (Exception e){DebugLog.logException(e);}

            }
        });

        return true;
    }

    /**
     * Posts the fixed receipt text and user id to the clubberReceipt2 cloud function in the
     * background; the reply is only logged, and false is returned at once without waiting for it.
     */
    public static boolean verifyReceipt(Context context, ClubUser userProfile) {
        String receipt = "{\n" +
                "  \"status\": 0,\n" +
                "  \"environment\": \"Sandbox\",\n" +
                "  \"latest_receipt_info\": [\n" +
                "    {\n" +
                "      \"quantity\": \"1\",\n" +
                "      \"purchase_date_ms\": \"1513609514000\",\n" +
                "      \"expires_date\": \"2017-12-1815:10:14Etc/GMT\",\n" +
                "      \"expires_date_pst\": \"2017-12-1807:10:14America/Los_Angeles\",\n" +
                "      \"is_in_intro_offer_period\": \"false\",\n" +
                "      \"transaction_id\": \"1000000360567460\",\n" +
                "      \"is_trial_period\": \"false\",\n" +
                "      \"original_transaction_id\": \"1000000360567460\",\n" +
                "      \"purchase_date\": \"2017-12-1815:05:14Etc/GMT\",\n" +
                "      \"product_id\": \"clubberSubscription\",\n" +
                "      \"original_purchase_date_pst\": \"2017-12-1807:05:15America/Los_Angeles\",\n" +
                "      \"original_purchase_date_ms\": \"1513609515000\",\n" +
                "      \"web_order_line_item_id\": \"1000000037251350\",\n" +
                "      \"expires_date_ms\": \"1513609814000\",\n" +
                "      \"purchase_date_pst\": \"2017-12-1807:05:14America/Los_Angeles\",\n" +
                "      \"original_purchase_date\": \"2017-12-1815:05:15Etc/GMT\"\n" +
                "    }\n" +
                "  ],\n" +
                "  \"pending_renewal_info\": [\n" +
                "    {\n" +
                "      \"product_id\": \"clubberSubscription\",\n" +
                "      \"original_transaction_id\": \"1000000360567460\",\n" +
                "      \"auto_renew_product_id\": \"clubberSubscription\",\n" +
                "      \"auto_renew_status\": \"1\"\n" +
                "    }\n" +
                "  ]\n" +
                "}";
        HashMap<String,Object> params = new HashMap<>();
        params.put("userId", "eV4ggvZUgh");
        params.put("receipt", receipt);

        ParseCloud.callFunctionInBackground("clubberReceipt2", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null){
                    DebugLog.error("OK");
                } else {
                    DebugLog.logException(e);
                }
            }
        });

        return false;
    }
}
