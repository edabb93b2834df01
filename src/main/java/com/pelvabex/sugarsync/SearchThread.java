/*
 * Reruns a contact search in the background for its query, but only if that query is still the
 * owner's current one and no filter has started; results are handed to the UI thread, where
 * ResultsRunnable checks again.
 */
package com.pelvabex.sugarsync;

import java.util.ArrayList;

class SearchThread extends Thread {
    final String query;
    final ContactSuggestions.ContactSuggestionsImpl owner;

    SearchThread(ContactSuggestions.ContactSuggestionsImpl owner, String query)
    {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public void run()
    {
        if (this.query.equals(this.owner.query) && !this.owner.filtering) {
            ArrayList results = this.owner.search(this.query, false);
            this.owner.activity.runOnUiThread(new ResultsRunnable(this, results));
        }
    }
}
