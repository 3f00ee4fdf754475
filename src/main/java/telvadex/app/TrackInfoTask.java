/*
 * Abstract AsyncTask base whose background result is a Runnable rather than data. Subclasses build
 * that Runnable in doInBackground, and onPostExecute runs it on the main thread.
 */
package telvadex.app;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: the work runs off the main thread and hands back the delivery of
 * its result to its listener, which then runs on the main thread. A cancelled task delivers
 * nothing (AsyncTask then calls onCancelled instead of onPostExecute).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Runnable> {
  @Override protected void onPostExecute(Runnable delivery) {
    // The Runnable runs on the main thread, so the listener call inside it may touch views. It
    // must not be null.
    delivery.run();
  }
}
