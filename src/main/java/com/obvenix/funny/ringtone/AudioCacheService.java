/*
 * Runs an Android service that holds the in-memory audio cache store, answers store queries by
 * delegating to it, and hands disk work to other services: FileDownloader for downloads,
 * AudioCacheSaver and AudioCacheLoader for writing and reading the store. Requests go out as
 * intents, and results come back as broadcasts that three inner receivers, registered in onCreate,
 * turn into store updates and the public BROADCAST_ACTION_* broadcasts. Saves and loads in flight
 * are tracked by filename, and a reply is acted on only when its filename matches the one awaited.
 * Switching cache files through select saves the current file first and keeps the new name in
 * pendingFilename; the saver receiver loads it once that save ends. Every status change in the
 * store is broadcast and also passed to an optional external listener.
 */
package com.obvenix.funny.ringtone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obvenix.funny.ringtone.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	private final Handler handler = new Handler();

	// Intent Actions
	public static final String
		ACTION_START =
			"com.obvenix.funny.ringtone.AudioCache.action.START",
		ACTION_SAVE_CACHE =
			"com.obvenix.funny.ringtone.AudioCache.action.SAVE_CACHE",
		ACTION_LOAD_CACHE =
			"com.obvenix.funny.ringtone.AudioCache.action.LOAD_CACHE",
		ACTION_SET_ITEM =
			"com.obvenix.funny.ringtone.AudioCache.action.SET_ITEM",
		ACTION_DOWNLOAD =
			"com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
		ACTION_DELETE =
			"com.obvenix.funny.ringtone.AudioCache.action.DELETE";

	// Broadcast Actions
	public static final String
		BROADCAST_ACTION_SAVED =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.SAVED",
		BROADCAST_ACTION_LOADED =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.LOADED",
		BROADCAST_ACTION_CANCELLED =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.CANCELLED",
		BROADCAST_ACTION_DOWNLOADING =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.DOWNLOADING",
		BROADCAST_ACTION_DOWNLOADED =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.DOWNLOADED",
		BROADCAST_ACTION_ERROR =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.ERROR",
		BROADCAST_ACTION_ALREADY_IN_CACHE =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.ALREADY_IN_CACHE",
		BROADCAST_ACTION_STATUS_CHANGE =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.STATUS_CHANGE",
		BROADCAST_ACTION_DELETED =
			"com.obvenix.funny.ringtone.AudioCache.broadcast.DELETED";

	// Extras
	public static final String
		EXTRA_FILE =
			"com.obvenix.funny.ringtone.extra.FILE",
		EXTRA_ERROR_MESSAGE =
			"com.obvenix.funny.ringtone.extra.ERROR_MESSAGE",
		EXTRA_AUDIO_CACHE =
			"com.obvenix.funny.ringtone.extra.AUDIO_CACHE",
		EXTRA_STATUS =
			"com.obvenix.funny.ringtone.extra.STATUS",
		EXTRA_AUTOPLAY =
			"com.obvenix.funny.ringtone.extra.AUTOPLAY",
		EXTRA_OVERWRITE =
			"com.obvenix.funny.ringtone.extra.OVERWRITE",
		EXTRA_FILENAME =
			"com.obvenix.funny.ringtone.extra.FILENAME";



	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and cleared in
	 * onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Name of the save in progress, or empty; saveCache refuses a second save to the same name,
	 * and the saver receiver ignores replies for any other name.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Name of the load in progress, or empty; it plays the same role for loadCache and the loader
	 * receiver.
	 */
	private String loadingFilename;

	/**
	 * Name of the cache file whose contents are in store; set only when the loader reports LOADED,
	 * so it stays empty until a load succeeds. select compares against it, and onDestroy saves
	 * back to it.
	 */
	private String loadedFilename = "";
	// File to load once the currently loaded cache has been saved
	private String pendingFilename = "";

	/**
	 * Sends the whole store to AudioCacheSaver as a parcelable extra. Nothing happens for a null
	 * or empty name, a null store, or a name already being saved. A save to a different name
	 * replaces savingFilename, so replies for the earlier name are then ignored.
	 */
	private void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0
			&& store != null && !filename.equals(savingFilename))
		{
			// The cast below relies on store being an AudioCacheMap, which every assignment in
			// this class ensures.
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE,
					(AudioCacheMap)store
				);
			saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			saving = true;
			savingFilename = filename;
			startService(saveIntent);
		}
	}

	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
	 * delegating method checks it for null.
	 */
	private AudioCacheStore store = new AudioCacheMap();
	/**
	 * External observer, called after the status broadcast is sent.
	 */
	private CacheListener listener;

	/**
	 * The delegating accessors return neutral defaults (empty item, empty string, false, NONE)
	 * when the store is gone, instead of throwing.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{ return store != null ? store.getItem(uri) : CacheItem.empty(); }

	@Override
	public final String getCacheFolder()
	{ return store != null ? store.getCacheFolder() : ""; }

	@Override
	public final void setListener(CacheListener listener)
	{ this.listener = listener; }

	@Override
	public final void setPriority(String uri, int priority)
	{
		if (store != null)
			store.setPriority(uri, priority);
	}

	@Override
	public final void setPriority(String uri, int priority, CacheState status)
	{
		if (store != null)
			store.setPriority(uri, priority, status);
	}

	@Override
	public final void setPosition(String uri, int ms)
	{
		if (store != null)
			store.setPosition(uri, ms);
	}

	@Override
	public final void setStatus(String uri, CacheState status)
	{
		if (store != null)
			store.setStatus(uri, status);
	}

	@Override
	public final void setFilePath(String uri, String path)
	{
		if (store != null)
			store.setFilePath(uri, path);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (store != null)
			store.setDownloaded(uri, downloaded);
	}

	/**
	 * Returns true when the request is handled, either because the file is already cached or
	 * because a download was started. Returns false for a null store, a null or empty uri, or
	 * unavailable storage.
	 */
	public final boolean download(final String uri, boolean overwrite, boolean autoplay)
	{
		if (store == null || uri == null)
			return false;

		if (uri.length() > 0)
		{
			// Example: with overwrite false, a cached uri whose file still exists is only set to
			// READY and reported as ALREADY_IN_CACHE. If the file was removed from disk, control
			// falls through and the uri is downloaded again.
			if (!overwrite && store.isCached(uri))
			{
				final String path = store.getFilePath(uri);
				if (new File(path).exists())
				{
					store.setStatus(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", uri);
					intent.putExtra("com.obvenix.funny.ringtone.extra.TO_PATH", path);
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(intent);
					return true;
				}
			}

			// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves it to
			// DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
			if (CacheSettings.isStorageAvailable())
			{
				store.setStatus(uri, CacheState.QUEUED);
				// Make sure the cache folder exists
				new File(store.getCacheFolder()).mkdirs();

				// A fresh path is generated and stored before the intent is built, so TO_PATH is
				// read back from the store and matches what the item records.
				final String path = store.generatePath(uri);
				store.setFilePath(uri, path);
	
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.TO_PATH", store.getFilePath(uri));
				downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
				// The Accept header asks for audio, and text/html responses are listed as
				// unacceptable, so the downloader can reject an HTML page served at an audio URL.
				ArrayList<String> ignoredMimeTypes = new ArrayList<String>();
				ignoredMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.obvenix.funny.ringtone.extra.UNACCEPTABLE_MIME_TYPES", ignoredMimeTypes);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Generic error with an empty file extra and no message, used when a worker reports failure
	 * without a message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name string.
	 */
	final void broadcastStatus(String uri, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri)
	{ return store != null ? store.contains(uri) : false; }

	@Override
	public final boolean isCached(String uri)
	{ return store != null ? store.isCached(uri) : false; }

	@Override
	public final CacheState getStatus(String uri)
	{ return store != null ? store.getStatus(uri) : CacheState.NONE; }

	@Override
	public final String getFilePath(String uri)
	{ return store != null ? store.getFilePath(uri) : ""; }

	@Override
	public final String getTempPath(String uri)
	{ return store != null ? store.getTempPath(uri) : ""; }

	@Override
	public final String generatePath(String uri)
	{ return store != null ? store.generatePath(uri) : ""; }

	/**
	 * Asks AudioCacheLoader to read the file; the result arrives through AudioCacheLoaderReceiver,
	 * which replaces the store. If this load serves the pending switch, pendingFilename is cleared
	 * so the saver receiver does not start it a second time.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0
			&& store != null && !filename.equals(loadingFilename))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loading = true;
			loadingFilename = filename;
			startService(loadIntent);
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	// Check for load/save from outside the service after creation
	public final void select(String filename)
	{
		if (filename.length() > 0)
		{
			if (loadedFilename == null || loadedFilename.length() == 0)
			{
				// Assume not saving
				loadCache(filename);
			} else if (!filename.equals(loadedFilename))
			{
				pendingFilename = filename;
				// Wrap up current cache load
				saveCache(loadedFilename);
			} else
			{
				// Ignore load request for already loaded file
				pendingFilename = "";
			}
		}
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL intent; items in any other status, including QUEUED,
	 * are left alone. The outcome arrives later as a CANCELLED broadcast from the downloader.
	 */
	public final void cancelDownload(final String uri)
	{
		if (store == null)
			return;

		if (uri != null && uri.length() > 0)
		{
			CacheState status = store.getStatus(uri);

			if (status == CacheState.QUEUED)
			{
				// Queued downloads are left as they are
			} else if (status == CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent(
					"com.obvenix.funny.ringtone.FileDownloader.action.CANCEL",
					null, getApplicationContext(),
					FileDownloader.class
				);
				cancelIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", uri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns false for a null store, an empty uri, unavailable storage or an uncached uri, and
	 * true otherwise, including when the stored path is empty and nothing is done. When the file
	 * is already gone, the item is reset at once with no broadcast; otherwise true only means
	 * deletion has started.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if (store == null)
			return false;

		if (uri != null && uri.length() > 0 && CacheSettings.isStorageAvailable() && store.isCached(uri))
		{
			final String path = store.getFilePath(uri);
			if (path != null && path.length() > 0)
			{
				if (!new File(path).exists())
				{
					store.setDownloaded(uri, false);
					store.setStatus(uri, CacheState.READY);
					return true;
				}

				// The callback runs after the method returns, so it goes through the service's
				// setDownloaded and setStatus, which re-check store for null in case onDestroy has
				// run in between.
				DeleteTask dt = new DeleteTask(new DeleteCallback() {
					@Override
					public void onResult(boolean success)
					{
						if (success)
						{
							setDownloaded(uri, false);
							setStatus(uri, CacheState.READY);
							Intent intent = new Intent();
							intent.setAction(AudioCacheService.BROADCAST_ACTION_DELETED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", uri);
							intent.putExtra("com.obvenix.funny.ringtone.extra.TO_PATH", path);
							sendBroadcast(intent);
						} else
						{
							// The error message names the path that could not be deleted.
							String msg = getString(R.string.unable_to_delete_file, path);
							Intent intent = new Intent();
							intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, msg);
							intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
							sendBroadcast(intent);
						}
					}
				});
				dt.execute(path);
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Reports a cancelled save or load, with the filename taken from the worker's reply.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder around this instance and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * From API 33 the receivers are registered as not exported, so broadcasts from other apps do
	 * not reach them; earlier versions have no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onCreate() {
		// The store may be null after an earlier onDestroy or may be the EMPTY instance; either is
		// replaced with a new map.
		if (store == null || store == AudioCacheMap.EMPTY)
			store = new AudioCacheMap();

		// The relay listener turns each store status change into a broadcast and then notifies the
		// external listener. It is set on whichever object is the store at the time, so it must be
		// set again when a load replaces the store.
		store.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(final String uri, final CacheState status) {
				broadcastStatus(uri, status);
				if (listener != null)
					listener.onStatusChanged(uri, status);
			}
		});

		// The null checks keep a receiver from being registered twice, and a newly registered
		// saver or loader starts with its in-flight state cleared.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obvenix.funny.ringtone.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obvenix.funny.ringtone.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obvenix.funny.ringtone.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so this instance does not process that
	 * save's reply. The save must run before store is cleared, because saveCache does nothing when
	 * the store is null.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		saveCache(loadedFilename);
		if (store != null)
			store.setListener(null);
		// From here on, the delegating methods return their defaults.
		store = null;
	}

	/**
	 * Expects a non-null intent with an action. A save or load without a filename uses a fixed
	 * default name. START_NOT_STICKY tells the system not to restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// Starting the service needs no further work
		} else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = "com.obvenix.funny.ringtone_cache.dat";
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = "com.obvenix.funny.ringtone_cache.dat";
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM))
		{
			// Not handled
		} else if (action.equals(ACTION_DOWNLOAD))
		{
			// The boolean result of download is discarded here; failures show up only as a missing
			// broadcast or status change.
			download(
				intent.getStringExtra("com.obvenix.funny.ringtone.extra.FROM_URI"),
				intent.getBooleanExtra(EXTRA_OVERWRITE, false),
				intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
			);
		} else if (action.equals(ACTION_DELETE))
		{
			deleteCachedFile(
				intent.getStringExtra("com.obvenix.funny.ringtone.extra.FROM_URI")
			);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Translates FileDownloader broadcasts into store statuses and public broadcasts. Uris not in
	 * the current store are ignored, for example after another cache file has been loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvenix.funny.ringtone.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.obvenix.funny.ringtone.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && store.contains(uri))
				{
					String filePath = intent.getStringExtra("com.obvenix.funny.ringtone.extra.TO_PATH");

					store.setStatus(uri, CacheState.DOWNLOADING);
	
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", uri);
					outgoingIntent.putExtra("com.obvenix.funny.ringtone.extra.TO_PATH", filePath);
					sendBroadcast(outgoingIntent);
				}
			}

			if ("com.obvenix.funny.ringtone.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.obvenix.funny.ringtone.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && store.contains(uri))
				{
					final String filePath = intent.getStringExtra("com.obvenix.funny.ringtone.extra.TO_PATH");

					// The item is flagged downloaded before its status changes, so whatever reacts
					// to the DOWNLOADED status change already sees the flag set.
					store.setDownloaded(uri, true);
					store.setStatus(uri, CacheState.DOWNLOADED);
	
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", uri);
					outgoingIntent.putExtra("com.obvenix.funny.ringtone.extra.TO_PATH", filePath);
					outgoingIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(outgoingIntent);
				}
			} else
			if ("com.obvenix.funny.ringtone.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.obvenix.funny.ringtone.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && store.contains(uri))
					store.setStatus(uri, CacheState.CANCELLED);
			} else
			if ("com.obvenix.funny.ringtone.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.obvenix.funny.ringtone.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && store.contains(uri))
				{
					store.setStatus(uri, CacheState.ERROR);

					// A message from the downloader is forwarded with the uri; without one, only
					// the generic error is sent.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(BROADCAST_ACTION_ERROR);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outgoingIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						outgoingIntent.putExtra(EXTRA_FILE, uri);
						sendBroadcast(outgoingIntent);
					} else
					{
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Acts only on the reply for the awaited filename. LOADED swaps the entire store for the
	 * parceled map, dropping the previous contents.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					loadedFilename = filename;
					store = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

					if (filename.equals(pendingFilename))
						pendingFilename = "";
	
					// The loaded map is a new object, so the relay listener is set on it here, as
					// onCreate does for the first store.
					store.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String uri, final CacheState status)
						{
							broadcastStatus(uri, status);
							if (listener != null)
								listener.onStatusChanged(uri, status);
						}
					});

					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(BROADCAST_ACTION_LOADED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(outgoingIntent);

					// The loading state is cleared last, after the store and the broadcast are in
					// place.
					loading = false;
					loadingFilename = "";
				}
			} else
			if ("com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} else
			if ("com.obvenix.funny.ringtone.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Any outcome for the awaited save (saved, cancelled or error) ends it and then starts the
	 * pending load, so a switch requested through select goes ahead even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(BROADCAST_ACTION_SAVED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(outgoingIntent);

					saving = false;
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						// Cleared after the call as well, since loadCache may skip the request
						// (for example when the same name is already loading) and leave it set.
						pendingFilename = "";
					}
				}
			} else
			if ("com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else
			if ("com.obvenix.funny.ringtone.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					saving = false;
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

}
