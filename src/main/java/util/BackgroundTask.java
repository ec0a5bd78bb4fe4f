package util;

import android.os.AsyncTask;

/** Base of the screens' background jobs: an AsyncTask under the app's own name. */
public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {
}
