/*
 * A background service for playlists, which does one job per incoming intent. LOAD reads a
 * playlist file and keeps it only if the file is recent enough. EXPAND builds a new playlist from
 * the current one plus string-array resources. SAVE writes the current playlist to a file.
 * Outcomes go out as broadcasts, and every status change is also written to private shared
 * preferences so that the static helpers can read it from any context. The active playlist lives
 * in a static field that LOAD and EXPAND write and EXPAND and SAVE read. CANCEL is caught in
 * onStartCommand so it can flag work that onHandleIntent is running on its worker thread.
 */
package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio206381_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; LOAD and EXPAND check it after their work to choose a cancelled
     * outcome.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts put this value in their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance and can be read or replaced by callers
     * through the accessors below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns a playlist only when the file's lastModified lies within maxCacheMilliSecs before
     * now; a zero or negative limit turns the age check off. Otherwise it returns null and leaves
     * the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxCacheMilliSecs) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        playlistLoader = new Playlist.PlaylistFile();

        if(playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the measured age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed load returns null without setting a status, so the status
                // stays at whatever the caller set (LOADING in onHandleIntent).
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return null;

                long ageOfCachedFiles = now - playlistLoader.lastModified;
    
                // For example, with the default limit of 86,400,000 ms, a file written 30 hours
                // ago has an age of 108,000,000 ms, so it is STALE and no playlist is returned. A
                // negative age, meaning a timestamp after now, is treated as stale too.
                if(maxCacheMilliSecs > 0 && (ageOfCachedFiles < 0 || ageOfCachedFiles > maxCacheMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch(FileNotFoundException e) {
                // A missing file gives NOT_FOUND; the caller then broadcasts PLAYLIST_NOT_LOADED
                // carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted status rather than the instance field, so callers need no reference to
     * the running service; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.obvenix.funny.ringtone.Audio206381.PlaylistManager", MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast; a
     * successful write gives SAVED plus a PLAYLIST_SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Because the status is SAVING at this point, onDestroy leaves this loader running
            // instead of marking it cancelled.
            playlistLoader = new Playlist.PlaylistFile(playlist);
        
            if(playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Updates both the field and the stored preference; commit writes synchronously, so the static
     * helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences("com.obvenix.funny.ringtone.Audio206381.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * The broadcast carries the current status so receivers can tell which step failed; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
            i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);

        if(playlistId != null)
            i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(i);
    }


    /**
     * This and the next two helpers test the status in shared preferences, so they report a state
     * even after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper activity) { return (getStatus(activity) == PlaylistStatus.EXPANDING); }


    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio206381_PlaylistManager() { super("Audio206381_PlaylistManager"); }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // stop unfinished loader work unless a save is in progress
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

        // The expander is cancelled whenever it is pending or running, whatever the current
        // status.
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * IntentService calls this on its worker thread, handling queued intents one at a time, so a
     * LOAD, EXPAND and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        
        if(intent != null) {
            final String action = intent.getAction();

            if("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxCacheMilliSecs = intent.getLongExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000)); // default 24 hours

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxCacheMilliSecs);

                    // Cancellation is checked first, so a load stopped by CANCEL reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if(cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if(playlist == null) {
                            Intent i = new Intent();
                            i.setAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported failure.
                            i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                        else {
                            if(playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers can fetch it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        }
                    }
                }
            }
            else if("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so that the checks and the expansion below
                // all use the same playlist.
                Playlist playlistToExpand = currentPlaylist;

                if(playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Playlist newPlaylist = null;
                    String playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off here; a null filename still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean shouldSavePlaylist = (!("".equals(filename)) && intent.getBooleanExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before this point skips the expansion entirely.
                    if(cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else {
                        if(playlistToExpand != null) {
                            Resources res = getResources();
                            if(res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if(playlistExpander != null) {
                                    String filenames[] = res.getStringArray(filesResId);
                                    String titles[] = res.getStringArray(titlesResId);
                                    String descriptions[] = res.getStringArray(descriptionsResId);
                                    String trackTypes[] = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.artwork = playlistToExpand.artwork;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.copyright = playlistToExpand.copyright;
                                    newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Outcomes in order: an expander that was cancelled gives CANCELLED_EXPANDING;
                    // no result without a cancel gives ERROR_EXPANDING; a cancel with no result
                    // sends nothing more, since the status was already set above.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(newPlaylist == null && !cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, just as
                            // a loaded playlist does.
                            currentPlaylist = newPlaylist;
                            i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(i);
                        }

                        // When saving is requested, SAVED or ERROR_SAVING follows the EXPANDED
                        // status.
                        if(shouldSavePlaylist)
                            savePlaylist(newPlaylist, filename);
                    }
                }
            }
            else if("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * the loader or expander while onHandleIntent is still busy. The CANCEL intent is still passed
     * on to super, and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;

            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

            if(playlistExpander != null)
                playlistExpander.cancel();

            // Stopping the service leads to onDestroy, which cancels any unfinished expander and
            // any unfinished loader unless a save is running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
