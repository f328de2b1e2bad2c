/*
 * A single callback that gets the producing AsyncTask along with its LoadResult, so one listener
 * can serve several tasks.
 */
package com.mivorio.dev241078.app226431;

import android.os.AsyncTask;

import unnamed.LoadResult;

/**
 * Hears a track-info task's result together with the task that made it, so the caller can drop
 * the results of tasks it has replaced; a failure comes as {@link LoadResult#empty()}.
 */
public interface HtmlTaskListener {
    void onHtmlLoaded(AsyncTask task, LoadResult result);
}
