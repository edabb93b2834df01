/*
 * Builds an AlertDialog from settings stored in the fragment's arguments bundle and reports button
 * presses and cancellation through FragmentCallbackController. The setters only write keys into
 * that bundle, and onCreateDialog reads them back each time the dialog is built, so the values
 * return whenever the fragment is rebuilt from its arguments. Each result is dispatched as one of
 * three action strings, with the dialog id added to the pending results. handleResult lets a
 * receiver check that a result came from a given dialog.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;

public class GeneralDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private int dialogId;

    private void sendResult(String action) {
        FragmentCallbackController cb = getDispatcher();
        // Ids below zero are left out of the results, including the -1 used when setDialogId was
        // never called.
        if (dialogId >= 0)
            cb.getPendingResults().putInt("id", dialogId);
        cb.dispatchResult(action);
    }

    /**
     * Checks whether the action is a button result sent by the dialog with the given id.
     *
     * @param cb  dialog call back
     * @param action  the action fired by the callback
     * @param id  id of the dialog that must have issued the action
     * @return true when the action is a button result of the specified dialog, false otherwise
     */
    public static boolean handleResult(FragmentCallbackController cb, String action, int id) {
        if (action.equals("GeneralDialogFragment.Positive_action")
            || action.equals("GeneralDialogFragment.Negative_action")
            || action.equals("GeneralDialogFragment.Neutral_action")) {
            Bundle results = cb.getResults();
            // Bundle.getInt returns 0 when "id" is absent, so a result bundle without an id
            // matches a check for id 0.
            return results.getInt("id") == id;
        }
        return false;
    }

    protected AlertDialog.Builder createBuilder(){
        return new AlertDialog.Builder(getActivity());
    }

    protected FragmentCallbackController getDispatcher(){
        return FragmentCallbackController.getOrCreate(getFragmentManager());
    }

    protected Bundle getArgs(){
        // Every setter writes into this bundle, and onCreateDialog reads the same keys back.
        Bundle args = getArguments();
        // setArguments runs only when no bundle exists yet, and a fragment rejects it once its
        // state has been saved, so setters are best called before the dialog is shown.
        if (args == null){
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    public void setHtmlMessage(String message) {
        getArgs().putString("arg.html_message", message);
    }

    public void setIconResId(int iconResId) {
        getArgs().putInt("arg.icon_res_id", iconResId);
    }

    public void setDialogId(int dialogId) {
        getArgs().putInt("arg.id", dialogId);
    }

    public void setMessageRes(int resId) {
        setMessage(AndroidApp.getResourceString(resId));
    }

    public void setMessage(String message) {
        getArgs().putString("arg.message", message);
    }

    public void setMessageWithLinks(String message) {
        getArgs().putString("arg.message_with_links", message);
    }
    public void setNegButton(int resId) {
        getArgs().putInt("arg.neg_button", resId);
    }

    public void setNeutralButton(int resId) {
        // The key is spelled "arg.nel_button", and onCreateDialog reads that same spelling.
        getArgs().putInt("arg.nel_button", resId);
    }

    public void setPosButton(int resId) {
        getArgs().putInt("arg.pos_button", resId);
    }

    public void setTitleRes(int resId) {
        setTitle(AndroidApp.getResourceString(resId));
    }

    public void setTitle(String title) {
        getArgs().putString("arg.title", title);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog is reported as the negative action, so a receiver cannot tell it
        // apart from the negative button.
        sendResult("GeneralDialogFragment.Negative_action");
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other which value, such as a list item index, dispatches nothing.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                sendResult("GeneralDialogFragment.Positive_action");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                sendResult("GeneralDialogFragment.Negative_action");
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                sendResult("GeneralDialogFragment.Neutral_action");
                break;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createBuilder();
        Bundle args = getArgs();

        // The field is not saved with the fragment, so it is refilled from the arguments each time
        // the dialog is built; -1 marks a dialog without an id.
        dialogId = args.getInt("arg.id", -1);
        String title = args.getString("arg.title");
        if (title != null)
            builder.setTitle(title);

        int icon = args.getInt("arg.icon_res_id");
        if (icon != 0)
            builder.setIcon(icon);

        String message = args.getString("arg.message");
        if (message != null)
            builder.setMessage(message);

        // An HTML message replaces a plain message set just above, since the builder keeps a
        // single message.
        message = args.getString("arg.html_message");
        if (message != null){
            builder.setMessage(Html.fromHtml(message));
        }

        message = args.getString("arg.message_with_links");
        // Text with links goes into its own TextView so Linkify can mark the web URLs and
        // LinkMovementMethod can make them clickable.
        if (message != null){
            TextView linkableTxt;
            linkableTxt = new TextView(getActivity());
            linkableTxt.setPadding(10, 10, 10, 10);
            SpannableString spanableText = new SpannableString(message);
            Linkify.addLinks(spanableText, Linkify.WEB_URLS);
            linkableTxt.setText(spanableText);
            linkableTxt.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(linkableTxt);
        }

        // A missing key reads as 0, which is taken to mean no button of that kind.
        int button = args.getInt("arg.pos_button");
        if (button != 0)
            builder.setPositiveButton(button, this);
        button = args.getInt("arg.neg_button");
        if (button != 0)
            builder.setNegativeButton(button, this);
        button = args.getInt("arg.nel_button");
        if (button != 0)
            builder.setNeutralButton(button, this);
        View customView = createCustomView();
        // When both are present, a subclass view replaces the link TextView set above, because the
        // builder holds one view.
        if (customView != null)
            builder.setView(customView);
        return builder.create();
    }

    /**
     * Subclasses can override this to supply their own view for the dialog built in {@link #onCreateDialog}.
     *
     * @return the view to show, or null for none
     */
    protected View createCustomView() {
        return null;
    }
}
