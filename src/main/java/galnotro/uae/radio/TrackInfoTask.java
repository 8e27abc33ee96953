package galnotro.uae.radio;

import android.os.AsyncTask;

/**
 * A cancellable lookup of a track's details, run in the background for the track info dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
