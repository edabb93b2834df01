/*
 * Lets the user check contacts with email addresses in a multiple-choice list and returns the
 * checked names and addresses to the caller. onCreate builds the adapter and starts
 * EmailFillerTask, which reads entries from the contacts interface on a background thread and
 * publishes them in batches. Each batch is added on the UI thread and the whole list is re-sorted.
 * Cancelling the progress dialog, pressing Back, or choosing Done all end in saveSelectedAndFinish
 * with RESULT_OK. If loading finds nothing, a no-contacts alert shows until it has been
 * acknowledged once; that flag is kept in the saved state.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.ContactsEngineFactory;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.single.Single;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A picker for email addresses, basically.
 *
 */
public class ContactsPicker extends ListActivity {

    /**
     * Keys of the two parallel result lists; entry n of the names list belongs with entry n of the
     * addresses list.
     */
    public static final String INTENT_PARAM_NAMES = "com.sugarsync.sugarsync.intentparams.ContactsPicker.names";
    public static final String INTENT_PARAM_ADDRESSES = "com.sugarsync.sugarsync.intentparams.ContactsPicker.addresses";
    /**
     * Evaluated during construction, before onCreate runs.
     */
    private Single root = getRoot();


    protected Single getRoot()
    {
        return Single.single;
    }

    private ArrayAdapter<String[]> adapter;
    private EmailFillerTask emailFiller;

    private static final String NO_EMAIL_DIALOG_SHOWN_KEY = "no_email_dialog_shown";
    private boolean noEmailDialogShown;

    private Dialog noEmailsDialog;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactsEngineFactory.ContactsInterface cIn = ContactsEngineFactory.getContactInterface(this);
        if (savedInstanceState == null)
        {
            noEmailDialogShown = false;
        } else {
            // Restored so the no-contacts alert does not return after recreation once the user has
            // acknowledged it.
            noEmailDialogShown = savedInstanceState.getBoolean(NO_EMAIL_DIALOG_SHOWN_KEY, false);
        }

        adapter = new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_multiple_choice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = null;
                // A recycled row is reused as is, so every path below sets single-line mode to
                // clear the previous row's setting.
                if (convertView != null) {
                    tv = (TextView) convertView;
                } else {
                    tv = (TextView) getLayoutInflater().inflate(R.layout.contact_picker_item, null);
                }

                String[] texts = getItem(position);
                StringBuffer text = new StringBuffer();
                String name = texts[NAME_IDX];
                // A trimmed, non-blank name becomes a first line above the email; for example, ["
                // Ann ", "a@x"] shows "Ann" and "a@x" on two lines, while a null or blank name
                // shows the email alone on one line.
                if (name != null) {
                    name = name.trim();
                    if (name.length() > 0) {
                        text.append(name);
                        text.append('\n');
                        tv.setSingleLine(false);
                    } else {
                        tv.setSingleLine(true);
                    }
                } else {
                    tv.setSingleLine(true);
                }
                text.append(texts[EMAIL_IDX]);
                tv.setText(text);
                return tv;
            }

        };

        setListAdapter(adapter);

        emailFiller = new EmailFillerTask((ArrayList<String[]>)this.getLastNonConfigurationInstance());
        emailFiller.execute(cIn);

        // Multiple choice makes the list track the checked positions that saveSelectedAndFinish
        // reads.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        setTitle(R.string.contacts);
    }

    /**
     * Each entry is a two-element array: the name at index 0, which may be null, and the email at
     * index 1.
     */
    private static final int NAME_IDX = 0;
    private static final int EMAIL_IDX = 1;

    @Override
    protected void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);
        b.putBoolean(NO_EMAIL_DIALOG_SHOWN_KEY, noEmailDialogShown);
    }

    private void saveSelectedAndFinish()
    {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> addrs = new ArrayList<String>();
        ListView lv = getListView();
        // Checked state is read by position, matching the adapter's current order; with nothing
        // checked, both lists are returned empty.
        for (int i = 0; i < getListView().getCount(); i++) {

            if (lv.isItemChecked(i)) {
                String[] pair = adapter.getItem(i);
                names.add(pair[0]);
                addrs.add(pair[1]);
            }
        }

        Intent i = new Intent();
        i.putStringArrayListExtra(INTENT_PARAM_NAMES, names);
        i.putStringArrayListExtra(INTENT_PARAM_ADDRESSES, addrs);
        // RESULT_OK is returned on every exit path, even when nothing is selected.
        setResult(RESULT_OK, i);
        finish();
    }

    private static final int MENU_DONE   = 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
            MenuItem item = null;
            int id;
            id = MENU_DONE;
            item = menu.add(0, id, 0, R.string.menu_done);
            item.setIcon(android.R.drawable.ic_menu_agenda);
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemID = item.getItemId();
        switch (itemID) {
            case MENU_DONE:
                saveSelectedAndFinish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the loader so that no batch is added to this adapter after destruction.
        emailFiller.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch(keyCode)
        {
            // Back returns the current selection instead of a plain cancel.
            case KeyEvent.KEYCODE_BACK: {
                saveSelectedAndFinish();
                handled = true;
            }
            break;
        }
        if (!handled)
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause time on the shared resume watcher, which onResume later hands this
        // activity.
        root.getResumeWatcher().keepCurrentTime();
    }
    @Override
    protected void onResume() {
        super.onResume();
        root.getResumeWatcher().handleResume(this);
    }

    private class EmailFillerTask extends AsyncTask<ContactsEngineFactory.ContactsInterface, ArrayList<String[]>, Void> {

        /**
         * Publishing threshold; the last batch carries whatever remains.
         */
        public static final int UPDATE_SIZE = 20;
        /**
         * Set only by cancel(); it separates a deliberate stop from a load that found nothing.
         */
        private boolean real_cancel = false;
        /**
         * Becomes true once any generateData call leaves entries in the pending batch.
         */
        private boolean hasEmails = false;

        EmailFillerTask(ArrayList<String[]> initialAddrs) {
        }
        @Override
        protected void onPreExecute() {

            // Showing progress dialog
            progressDialog = new ProgressDialog(ContactsPicker.this);
            progressDialog.setMessage(getString(R.string.ContactsPicker_retrieving_contacts));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling the spinner stops loading and returns whatever is checked so far.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    emailFiller.cancel();
                    saveSelectedAndFinish();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(ContactsEngineFactory.ContactsInterface... params) {

            ContactsEngineFactory.ContactsInterface cIn = params[0];
            ArrayList<String[]> update = new ArrayList<String[]>();

            while (cIn.hasMoreElements() && !isCancelled()) {
                // generateData appends to update. After each publish a fresh list replaces it,
                // because the published list is handed to the UI thread.
                cIn.generateData(update);
                if(update.size() > 0) hasEmails = true;

                if (update.size() >= UPDATE_SIZE) {
                    this.publishProgress(update);
                    update = new ArrayList<String[]>();
                }
            }
            // Publishes the remainder; for example, if each call adds one entry, 45 entries go out
            // as 20, 20 and 5.
            if (!update.isEmpty() && !isCancelled()) {
                this.publishProgress(update);
            }
            return (Void)null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<String[]>... values) {
            // values[0] is the single list passed to publishProgress.
            for (String[] val : values[0]) {
                adapter.add(val);
            }
            // Each batch re-sorts the whole adapter by name followed by email, with a null name
            // treated as empty; for example, [null, "b@x"] sorts by "b@x" and ["Ann", "a@x"] by
            // "Anna@x".
            adapter.sort(new Comparator<String[]>() {

                public int compare(String[] contact1, String[] contact2) {

                    String key1 = "";
                    String key2 = "";
                    if (contact1[NAME_IDX] != null) {
                        key1 += contact1[NAME_IDX];
                    }
                    if (contact2[NAME_IDX] != null) {
                        key2 += contact2[NAME_IDX];
                    }
                    key1 += contact1[EMAIL_IDX];
                    key2 += contact2[EMAIL_IDX];

                    return key1.compareTo(key2);
                }
            });
        }

        @Override
        protected void onPostExecute(Void ignored) {
            hideDialogs();
            // The alert needs three conditions: nothing was found, loading was not stopped by
            // cancel(), and the user has not yet acknowledged the alert.
            if (!hasEmails && !real_cancel && !noEmailDialogShown) {
                noEmailsDialog = MiscUtil.createSimpleOKAlertDialog(ContactsPicker.this,
                        null, // title
                        getString(R.string.ContactsPicker_no_contacts),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // Only this OK handler sets the flag, so an alert that was never
                                // acknowledged can show again after recreation.
                                noEmailDialogShown = true;
                            }
                        });
                noEmailsDialog.show();
            }
        }

        private void hideDialogs()
        {
            // The references are cleared after dismissal, so a later call skips dialogs already
            // hidden.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (noEmailsDialog != null) {
                noEmailsDialog.dismiss();
                noEmailsDialog = null;
            }
        }

        /**
         * Hides both dialogs, marks the stop as deliberate, and cancels with interruption;
         * doInBackground also checks isCancelled between batches. A second call finds both dialog
         * references null and only repeats the cancel.
         */
        void cancel() {
            hideDialogs();
            real_cancel = true;
            this.cancel(true);
        }
    }
}
