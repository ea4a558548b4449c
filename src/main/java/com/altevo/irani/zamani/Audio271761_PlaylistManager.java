/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus through
 * setStatus, which also writes it to shared preferences. Other components can then poll it through
 * readStatus and the isX helpers. The loaded or expanded playlist is kept in a static field, which
 * is replaced before the matching broadcast is sent. A cancel request is caught in onStartCommand
 * on the main thread and sets volatile flags that the worker checks after loading or expanding.
 */
package com.altevo.irani.zamani;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {

	private static final String ACTIONS_PREFIX = "com.altevo.irani.zamani.Audio271761.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = ACTIONS_PREFIX
			+ "action.LOAD";

	private static final String ACTION_CANCEL_LOADING_OR_EXPANDING = ACTIONS_PREFIX
			+ "action.CANCEL";

	private static final String ACTION_SAVE_PLAYLIST = ACTIONS_PREFIX
			+ "action.SAVE";

	private static final String ACTION_EXPAND_PLAYLIST = ACTIONS_PREFIX
			+ "action.EXPAND";

	private static final String SHARED_PREFERENCES_NAME = "com.altevo.irani.zamani.Audio271761.PlaylistManager";

	private static final String EXTRAS_PREFIX = "com.altevo.irani.zamani.PlaylistManager.";

	private static final String EXTRA_STATUS = EXTRAS_PREFIX
			+ "extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX
			+ "extra.PLAYLIST_ID";

	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = EXTRAS_PREFIX
			+ "extra.FILENAME";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX
			+ "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX
			+ "extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLIS = EXTRAS_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_ACTION_ERROR = ACTIONS_PREFIX
			+ "broadcast.ERROR";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	/**
	 * The volatile fields are shared between the worker thread handling intents and the main
	 * thread running onStartCommand and onDestroy, which use them to cancel work in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.Store playlistStore = null;

	private volatile Playlist.Expander playlistExpander = null;

	private volatile boolean cancelled = false;

	public Audio271761_PlaylistManager() {
		super("Audio271761_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio271761_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so a cancel request or onDestroy can mark the store CANCELLED while load
		// runs.
		playlistStore = new Playlist.Store();
		if (playlistStore != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled()
						|| (playlistStore.state == Playlist.Store.State.ERROR)) {
					playlist = null;
				} else {
					final long age = now - playlistStore.timestamp;
					// A negative age means the stored timestamp lies in the future, which also
					// counts as stale. Example: a max age of one day (86,400,000) and a file
					// written two days earlier give an age of 172,800,000, so STALE.
					if ((maxAgeMillis > 0)
							&& ((age < 0) || (age > maxAgeMillis))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Returns the last value persisted by setStatus, or UNKNOWN when nothing has been stored;
	 * values are written with name(), so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper src) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = src
				.getSharedPreferences(SHARED_PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if ((sharedPreferences != null)
				&& sharedPreferences
						.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus
					.valueOf(sharedPreferences
							.getString(SHARED_PREFERENCES_KEY_STATUS,
									PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the actionsPrefix
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if ((p != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.Store(p);
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.state = Playlist.Store.State.SAVING;
				DataOutputStream dataOutputStream = null;
				try {
					dataOutputStream = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(filename,
									MODE_PRIVATE)));
					playlistStore.write(dataOutputStream);
					playlistStore.state = Playlist.Store.State.SAVED;
				} catch (IOException e) {
					playlistStore.state = Playlist.Store.State.ERROR;
					// Rethrown so the stream is still flushed and closed in finally before the
					// outer catch reports the failure.
					throw e;
				} finally {
					if (dataOutputStream != null) {
						// The nested finally closes the stream even when flush throws.
						try {
							dataOutputStream.flush();
						} finally {
							dataOutputStream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the ERROR_SAVING tail shared by invalid input and I/O
				// failure.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS,
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failing status before calling this.
	 */
	private void broadcastError(final String filename,
			final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper src) {
		return readStatus(src) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper src) {
		final PlaylistStatus status = readStatus(src);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper src) {
		final PlaylistStatus status = readStatus(src);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While a save is in progress the store is left alone; otherwise a store still loading or
		// saving is switched to CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if ((playlistStore.state == Playlist.Store.State.LOADING)
						|| (playlistStore.state == Playlist.Store.State.SAVING)) {
					playlistStore.state = Playlist.Store.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.state == Playlist.Expander.State.STARTED)
					|| (playlistExpander.state == Playlist.Expander.State.EXPANDING)) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Every outcome below replaces this status, either inside loadPlaylist or in the
				// branches that follow.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra treat playlists older than a day as stale.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLIS, AlarmManager.INTERVAL_DAY);
				if ((filename != null) && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Cancellation wins over any result: even a fully loaded playlist is discarded
					// and reported as CANCELLED_LOADING.
					if (cancelled
							|| ((playlistStore != null) && playlistStore
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent intern = new Intent();
							intern.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							intern.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting, so receivers
							// that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							intern.putExtra(EXTRA_FILENAME, filename);
							intern.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intern);
						}
					} else {
						// A store that ended in ERROR without throwing left the status at LOADING.
						if (status == PlaylistStatus.LOADING) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						final Intent intern = new Intent();
						intern.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						intern.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE or
						// NOT_FOUND.
						intern.putExtra(EXTRA_STATUS, status.name());
						intern.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intern);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load; without one it ends in
				// ERROR_EXPANDING with no id.
				final Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist != null) {
					final String inputPlaylistID = inputPlaylist.id;
					// Missing resource id extras default to 0.
					final int urlsId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename still follows
					// the extra, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistID);
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand or onDestroy can cancel it while
							// addTracks runs.
							playlistExpander = new Playlist.Expander(
									inputPlaylist.id, inputPlaylist.title);
							if (playlistExpander != null) {
								final String[] urls = resources
										.getStringArray(urlsId);
								final String[] titles = resources
										.getStringArray(titlesId);
								final String[] descriptions = resources
										.getStringArray(descriptionsId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesId);
								// Metadata is copied from the input, so the expanded playlist
								// keeps it.
								playlistExpander.timestamp = inputPlaylist.timestamp;
								playlistExpander.description = inputPlaylist.description;
								playlistExpander.label = inputPlaylist.label;
								playlistExpander.category = inputPlaylist.category;
								result = playlistExpander
										.addTracks(urls, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked after building, so a cancel that arrived during expansion discards
					// the result.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistID);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the input playlist, not the expanded result.
						AudioService.onPlaylistExpanded(inputPlaylist);
						if (result != null) {
							final Intent intern = new Intent();
							intern.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							intern.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							intern.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(intern);
						}
						// Saving runs after the EXPANDED broadcast, so receivers learn of the new
						// playlist first and get a separate saved or error broadcast later.
						if (save) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier intent.
		if ((intent != null)
				&& ACTION_CANCEL_LOADING_OR_EXPANDING.equals(intent
						.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.Store.State.CANCELLED;
			}
			if (playlistExpander != null) {

				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass still queues the cancel intent; onHandleIntent matches none of its
		// actions and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
