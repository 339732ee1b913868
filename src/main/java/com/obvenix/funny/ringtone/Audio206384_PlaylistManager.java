/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, keeps the result
 * in a static current playlist, and reports each outcome through broadcasts. onHandleIntent
 * dispatches on the intent action: loadPlaylist and savePlaylist wrap Playlist.PlaylistFile, and
 * the expand branch feeds string-array resources named by extras into a Playlist.PlaylistExpander.
 * Every state change goes through setStatus, which stores the status both in a field and in
 * private SharedPreferences, so readStatus and the isXxx helpers can query it from other
 * components. Cancel requests are handled in onStartCommand on the main thread, which sets the
 * cancelled flag and marks the in-flight file or expander as cancelled while the worker thread is
 * still busy.
 */
package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that runs in the background and handles long-running operations
 * regarding loading, saving, expanding and cancel operations for playlists.
 * The service does not support binding; the methods it contains are used by
 * service requests using the Context.startService() method.
 */
public class Audio206384_PlaylistManager extends IntentService {

  private static final String NAME = "PlaylistManager";

  /**
   * Intent actions that onHandleIntent and onStartCommand dispatch on.
   */
  static final String ACTION_CANCEL = "com.obvenix.funny.ringtone.Audio206384." +
      NAME +
      ".action.CANCEL";
  static final String ACTION_LOAD = "com.obvenix.funny.ringtone.Audio206384." +
      NAME + ".action.LOAD";
  static final String ACTION_SAVE = "com.obvenix.funny.ringtone.Audio206384." +
      NAME + ".action.SAVE";
  static final String ACTION_EXPAND = "com.obvenix.funny.ringtone.Audio206384." +
      NAME + ".action.EXPAND";

  /**
   * Every outcome broadcast action is this prefix plus a suffix (EXPANDED, LOADED, NOT_LOADED,
   * SAVED).
   */
  static final String BROADCAST_PLAYLIST_PREFIX = "com.obvenix.funny.ringtone.Audio206384." +
      NAME + ".broadcast.PLAYLIST_";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_PREFIX +
      "EXPANDED";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_PREFIX +
      "LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_PREFIX +
      "NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_PREFIX +
      "SAVED";

  static final String BROADCAST_ERROR = "com.obvenix.funny.ringtone.Audio206384." +
      NAME + ".broadcast.ERROR";

  /** Holds the name of the playlist file to load or save.
   */
  static final String EXTRA_FILENAME = "com.obvenix.funny.ringtone." +
      NAME + ".extra.FILENAME";
  /** Contains the maximum age a playlist file is allowed to have before being
   *  deemed too old to use.
   */
  static final String EXTRA_MAX_AGE_MS = "com.obvenix.funny.ringtone." +
      NAME + ".extra.MAX_AGE_MILLISECS";
  /**
   * Carries PlaylistStatus.name() in error and not-loaded broadcasts; readers can turn it back
   * with PlaylistStatus.valueOf.
   */
  static final String EXTRA_STATUS = "com.obvenix.funny.ringtone." +
      NAME + ".extra.STATUS";

  /** Holds the id of the playlist an expand broadcast or error refers to.
   */
  private static final String EXTRA_PLAYLIST_ID = "com.obvenix.funny.ringtone." +
      NAME + ".extra.PLAYLIST_ID";
  /**
   * Ids of the string-array resources that the expand branch reads; an absent extra yields 0.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.obvenix.funny.ringtone." + NAME + ".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.obvenix.funny.ringtone." + NAME + ".extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.obvenix.funny.ringtone." + NAME + ".extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.obvenix.funny.ringtone." + NAME + ".extra.TRACK_TYPES_RES_ID";
  /** When a playlist is expanded, it is saved to the file named by
   *  EXTRA_FILENAME if this extra is set.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.obvenix.funny.ringtone." + NAME + ".extra.SAVE_AFTER_EXPANDING";
  /**
   * Static, so it is shared by every instance of the service and read through getCurrentPlaylist.
   * It is replaced only by a successful load or expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean    cancelled;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the value that setStatus last persisted; broadcastError reads it to fill EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name passed to IntentService becomes the name of its worker thread.
   */
  public Audio206384_PlaylistManager() {
    super("Audio206384_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null unless the file loads without being cancelled or failing and is young enough. A
   * missing file sets NOT_FOUND, another IOException sets ERROR_LOADING, and a cancelled or failed
   * load leaves the status the caller set.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is sampled before loading, so the time the load takes does not add to the
        // file's age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long age = now - playlistFile.lastModified;
          // A maxAge of 0 or less turns the age check off. Example: with maxAge 86400000 and a
          // file modified 25 h earlier, age is 90000000 and exceeds maxAge, so the status is STALE
          // and null is returned. A negative age (a future timestamp) also counts as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when nothing
   * has been stored yet. valueOf throws IllegalArgumentException if the stored string is not a
   * constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.obvenix.funny.ringtone.Audio206384." +
        NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
   * Otherwise the status goes SAVING, then SAVED with a SAVED broadcast carrying the filename, or
   * ERROR_SAVING if save throws IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent bcIntent = new Intent();
          bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
          bcIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(bcIntent);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        } // try
      } // if
    } // if
  } // function

  /**
   * commit() writes synchronously, so any readStatus call made after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.obvenix.funny.ringtone.Audio206384." + NAME,
        Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The filename and playlist id extras are added only when they are non-null, so receivers must
   * allow for either one being missing.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent bcIntent = new Intent();
    bcIntent.setAction(BROADCAST_ERROR);
    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      bcIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(bcIntent);
  }

  /**
   * These helpers read the persisted status rather than the instance field, so any component with
   * a context can call them without reaching the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status ==
        PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status ==
        PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * An in-progress file is marked cancelled unless the status is SAVING, so a running save is not
   * flagged. An expander that is pending or running is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * IntentService calls this on its worker thread, one queued intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000);  // 1 day default
        if (fName == null || "".equals(fName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fName, null);
        } else {
          Playlist pl = loadPlaylist(fName, maxAge);
          // Cancellation from any source — the flag, the file's state or a leftover expander —
          // overrides the load result and is reported as CANCELLED_LOADING.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fName, null);
          } else {
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // file reported cancellation or failure without throwing.
            if (pl == null) {
              Intent bcIntent = new Intent();
              bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
              bcIntent.putExtra(EXTRA_STATUS, status.name());
              bcIntent.putExtra(EXTRA_FILENAME, fName);
              sendBroadcast(bcIntent);
            } else {
              if (pl != null) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast goes out, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = pl;
                bcIntent.putExtra(EXTRA_FILENAME, fName);
                sendBroadcast(bcIntent);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = currentPlaylist;
        Playlist playlist = null;
        // Expanding works on the current playlist, so a load or setCurrentPlaylist must come
        // first.
        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = oldPlaylist.id;
          int resId;
          resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String newPlaylistName =
              intent.getStringExtra(EXTRA_FILENAME);
          // Saving requires the flag extra. A null filename passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          boolean shouldSavePlaylist = !"".equals(newPlaylistName) && intent.
              getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // The cancel flag is checked before any resources are read, and in that case playlist
          // stays null.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          } else {
            if (oldPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                    oldPlaylist.name);
                if (expander != null) {
                  // Each id must name a string array; getStringArray throws
                  // Resources.NotFoundException otherwise, which includes the 0 left by an absent
                  // extra.
                  String[] files = res.getStringArray(resId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descs = res.getStringArray(descsResId);
                  String[] types = res.getStringArray(typesResId);
                  // Metadata is copied from the old playlist so the expanded playlist keeps it,
                  // while id and name go through the constructor.
                  expander.description = oldPlaylist.description;
                  expander.genre = oldPlaylist.genre;
                  expander.author = oldPlaylist.author;
                  expander.artwork = oldPlaylist.artwork;

                  playlist = expander.expand(files, titles, descs, types)
                      .build();
                } // if
              } // if (res != null)
            } // if (oldPlaylist != null)
          } // if cancelled ... else ...

          // The outcome is resolved in this order: expander cancellation, then a null result
          // without the cancel flag (ERROR_EXPANDING), then success. A null result after an early
          // cancel adds nothing, because CANCELLED_EXPANDING was already set.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          } else {
            if (playlist == null && !cancelled) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            } else if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              if (playlist != null) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // As with loading, currentPlaylist is replaced before receivers are told.
                currentPlaylist = playlist;
                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(bcIntent);
              }
              // The save runs after the EXPANDED broadcast, so a SAVED or error broadcast follows
              // it.
              if (shouldSavePlaylist) {
                savePlaylist(playlist, newPlaylistName);
              } // if
            } // if (playlist == null) ... else
          } // if (expander.isCancelled) ... else
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever the static current playlist is; savePlaylist sets SAVING again or
        // replaces it with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String fName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, fName);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Handled by onStartCommand (see below)
      }
    } // if (intent != null)
  }

  /**
   * Runs on the main thread for each start before the intent is queued, which lets a cancel reach
   * a worker that is busy. The super call still queues the cancel intent, and onHandleIntent
   * ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
