package com.pelvabex.sugarsync;

import java.util.ArrayList;

class ResultsRunnable implements Runnable {
    final ArrayList results;
    final SearchThread thread;

    ResultsRunnable(SearchThread thread, ArrayList results)
    {
        this.thread = thread;
        this.results = results;
    }

    @Override
    public void run()
    {
        // Publish only if the query is still current and no filtering has started meanwhile.
        if (this.thread.query.equals(this.thread.owner.query) && !this.thread.owner.filtering) {
            this.thread.owner.suggestions = this.results;
            this.thread.owner.adapter.notifyDataSetChanged();
        }
    }
}
