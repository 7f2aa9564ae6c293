/*
 * Shows a two-button confirmation dialog built on the support-library DialogFragment, so it is
 * shown through a support FragmentManager. Texts, an optional styled title and button visibility
 * are stored by setters and applied once when onViewCreated fills the confirm_dialog layout. Each
 * button click is reported to the Listener through notifyResult as a ButtonChoice. Only the cancel
 * button dismisses the dialog. Cancelling by back press or outside touch is turned off.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ConfirmSupportDialog extends DialogFragment implements View.OnClickListener {
    // vars
    private String message = "", title = "";
    /**
     * Used as the title text only when title is null or empty; set through setStyledMessage.
     */
    private Spannable styledMessage = null;
    /**
     * Empty or null keeps the button text from the layout, since onViewCreated ignores such
     * values.
     */
    private String positiveText = "", negativeText = "";
    /**
     * Both default to true. A false value hides that button and the whole buttonLayout along with
     * it.
     */
    private boolean showPositive = true, showNegative = true;
    /**
     * Optional; a null listener makes clicks report nothing.
     */
    private Listener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle is only effective before the dialog is created, so it belongs in onCreate. The
        // layout draws its own title in titleTV, so the window title is removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogTheme);
        // With cancelable false, back press and outside touches do not close the dialog.
        setCancelable(false);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the view to its container itself.
        return inflater.inflate(R.layout.confirm_dialog, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Every field is read here exactly once, so setters must be called before the view is
        // created to have any effect.
        super.onViewCreated(view, savedInstanceState);

        // ui components
        Button negativeButton = view.findViewById(R.id.cancelButton);
        Button positiveButton = view.findViewById(R.id.okButton);
        TextView titleTV = view.findViewById(R.id.titleTV);
        TextView messageTV = view.findViewById(R.id.messageTV);
        RelativeLayout buttonLayout = view.findViewById(R.id.buttonLayout);

        // listen for click
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // set fonts
        negativeButton.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        positiveButton.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        messageTV.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        titleTV.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // load content
        if ((title == null) || title.isEmpty()) {
            // An empty title falls back to styledMessage, keeping its spans. If that is null too,
            // the title text from the layout stays.
            if (styledMessage != null) {
                titleTV.setText(styledMessage);
            }
        } else {
            titleTV.setText(title);
        }

        if ((message != null) && !message.isEmpty()) {
            messageTV.setText(message);
        }

        if ((positiveText != null) && !positiveText.isEmpty()) {
            positiveButton.setText(positiveText);
        }

        if ((negativeText != null) && !negativeText.isEmpty()) {
            negativeButton.setText(negativeText);
        }

        if (!showNegative) {
            // Hiding either button also collapses buttonLayout, whichever flag was turned off.
            buttonLayout.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }

        if (!showPositive) {
            buttonLayout.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Unknown ids do nothing; only the two buttons bound above reach a case.
        switch (v.getId()){
            case R.id.cancelButton:
                // The result is reported before dismiss(). notifyResult catches listener
                // exceptions, so the dialog closes even if the listener throws.
                notifyResult(ButtonChoice.NEGATIVE);
                dismiss();
                break;

            case R.id.okButton:
                // OK does not dismiss; the dialog stays up until the listener or the caller closes
                // it.
                notifyResult(ButtonChoice.POSITIVE);
                break;
        }
    }


    public void setMessage(String message) {
        // Setter values sit only in fields and are not saved to the instance state, so a recreated
        // dialog starts from the defaults.
        this.message = message;
    }


    public void setTitle(String title){
        this.title = title;
    }


    public void setStyledMessage(Spannable styledMessage) {
        // A non-null value appears in titleTV only while title is null or empty.
        this.styledMessage = styledMessage;
    }


    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }


    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }


    public void setPositiveVisible(boolean vis){
        showPositive = vis;
    }


    public void setNegativeVisible(boolean vis){
        showNegative = vis;
    }


    public void setListener(Listener listener) {
        // The callback receives this dialog, which lets one listener serve and tell apart several
        // dialogs.
        this.listener = listener;
    }


    private void notifyResult(ButtonChoice choice){
        // Exceptions from the listener are caught, logged through DebugLog, and not passed on to
        // onClick.
        try {
            if (listener != null)
                listener.onResult(this, choice);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }


    // interface
    public interface Listener{
        /**
         * instance is the clicked dialog, typed as the support-library DialogFragment.
         */
        void onResult(DialogFragment instance, ButtonChoice choice);
    }


    public enum ButtonChoice{
        POSITIVE,
        NEGATIVE
    }
}
