/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * under an age limit, adding tracks from string-array resources, and saving to a file. Requests
 * arrive as intents with the action strings below, and results go out as local broadcasts carrying
 * the file name, the playlist id or the status name. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static getters can report progress without a
 * service instance. The last loaded or expanded playlist lives in a static field that other
 * classes can read and replace. Cancel requests are caught in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks after its slow calls.
 */
package net.mivorio.dev710560.app831901;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365072_PlaylistManager extends IntentService {
  /**
   * Volatile because the worker thread writes it through setStatus while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The loader and expander of the job in progress are volatile because onStartCommand and
   * onDestroy reach them from the main thread to cancel them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request; onHandleIntent checks it after a load returns and before an expand
   * starts.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives one service instance and is shared with the package; within this class
   * it changes on a successful load or expand and through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Intents this component responds to
   */
  private static final String ACTION_PREFIX = "net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";


  /**
   * Broadcasts this component sends
   */
  private static final String BROADCAST_PREFIX = "net.mivorio.dev710560.app831901.Audio365072.PlaylistManager.broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  /**
   * Extras used in intents and broadcasts
   */
  private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app831901.PlaylistManager.";
  /**
   * The four resource-id extras name string-array resources that the expand action reads; FILENAME
   * is used by load, save and save-after-expand.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Package-visible name of the preferences file that holds the last status under the STATUS key.
   */
  static final String SHARED_PREFERENCES_NAME = "net.mivorio.dev710560.app831901.Audio365072.PlaylistManager";
  private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the age limit for a load intent that carries
   * no MAX_AGE_MILLISECS extra.
   */
  private static final long ONE_DAY_IN_MILLIS = 86400000L;

  /**
   * Sets max age 0, which loadPlaylist treats as no age limit, so a saved playlist of any age is
   * accepted.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio365072_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audio365072_PlaylistManager() {
    super("Audio365072_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * cancel reaches a job still running on the worker. The cancel intent is still passed to super
   * and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * While the status is SAVING, the loader is left alone so a save in progress is not marked
   * cancelled; a running or pending expander is cancelled in every case.
   */
  @Override
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Loads the playlist saved under the given file name.
   *
   * @return the playlist, or null if it is missing, older than maxAgeMillis,
   * unreadable or the load was stopped
   */
  // This code is run on the worker thread.
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Passes when maxAgeMillis is zero or less, or when the timestamp is not in the future
          // and is at most maxAgeMillis old. With the one-day default, a file saved 30 hours
          // earlier gives an age of 108,000,000 > 86,400,000, so the status becomes STALE and null
          // is returned.
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // A cancelled or failed load skips this block, leaves the status at LOADING and
            // returns null.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fne) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status field, so callers set the failure status first; filename and playlistId are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Runs on the single worker thread, so load, expand and save requests never overlap. Each branch
   * sets a status before it broadcasts, because the error and not-loaded broadcasts copy that
   * status.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Intents from buildLoadIntent carry 0 here; without the extra, the limit is one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLIS);
        // An empty or missing name fails at once with ERROR_LOADING and never touches the loader.
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after the load returns, because a cancel can arrive while load runs on this
          // thread; an expander cancelled earlier also counts.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            // Don't overwrite current with new.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful, uncancelled load replaces the shared playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the static reference once, so the whole expand works on one playlist even if
        // currentPlaylist is replaced meanwhile.
        Playlist playlistCopy = currentPlaylist;
        String playlistId = null;
        Playlist newPlaylist = null;
        if (playlistCopy != null) {
          playlistId = playlistCopy.id;
          // Missing ids default to 0; each of the four must name an existing string-array
          // resource.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty file name turns save-after-expanding off; a null name does not, and then
          // savePlaylist reports ERROR_SAVING.
          boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistCopy.id);
          } else if (playlistCopy != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expander is given the current playlist's track arrays before addTracks is
                // called with the resource arrays.
                expander.files = playlistCopy.files;
                expander.titles = playlistCopy.titles;
                expander.descriptions = playlistCopy.descriptions;
                expander.trackTypes = playlistCopy.trackTypes;
                newPlaylist = expander.
                        addTracks(files, titles, descriptions, trackTypes).
                        build();
              }
            }
          }

          // A cancel that reached the expander while it ran wins over a built playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before the expand; currentPlaylist is
            // replaced just after.
            AudioService.onPlaylistExpanded(playlistCopy);
            if (newPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs in this same worker call, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist exists, so playlistId is still null and the error broadcast
          // carries only the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (Audio365072_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds now; with none loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  /**
   * On success it broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty name, or
   * an IOException all fall through to ERROR_SAVING and an error broadcast. The loader field is
   * replaced by one that wraps the playlist, so onDestroy sees a SAVING status and leaves it
   * running.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      if ((filename != null) && (!"".equals(filename))) {
        setStatus(PlaylistStatus.SAVING);
        try {
          loader = new Playlist.PlaylistLoader(playlist);
          if (loader != null) {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field and writes the enum name with commit, which writes before it returns, so
   * getStatus sees the new value as soon as this call ends.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(SHARED_PREFERENCES_STATUS_KEY, newStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN until setStatus has written once; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (settings != null && settings.contains(SHARED_PREFERENCES_STATUS_KEY)) {
      status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as loading here.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING
    || status == PlaylistStatus.EXPANDING
    );
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as saving, since an expand request can end with savePlaylist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
}
