/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The active playlist lives in a static field that outlives any one service instance, and callers
 * read it through getCurrentPlaylist. Load, expand and save requests each set a status such as
 * LOADING, FRESH, EXPANDED or ERROR_SAVING. setStatus keeps it both in a volatile field and in
 * shared preferences, so activities can poll it through getStatus and the similar helpers without
 * binding to the service. Cancellation arrives on the main thread through onStartCommand, which
 * flags the running PlaylistFile or PlaylistBuilder that the worker checks. Results go out as
 * local broadcasts carrying file name, playlist ID or status extras.
 */
package com.peldetor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.peldetor.Playlist.PlaylistBuilder;
import com.peldetor.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {

	// For notifying
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every service instance: a successful load or expand sets it, expand reads it as
	 * its base, and save reads it as the playlist to write.
	 */
	private static Playlist currentPlaylist;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Lets code outside the service choose the playlist that a later ACTION_EXPAND or ACTION_SAVE
	 * request works on.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist () {
		return PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain a reference to the shared Broadcast manager to
		// broadcast Intents to whoever's interested
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	/**
	 * Runs on the main thread while the worker may still be inside loadPlaylist or the builder.
	 * Changing the shared state objects is how the worker learns it should stop. Only file states
	 * of LOADING or SAVING become CANCELLED, so a finished or failed file keeps its state.
	 */
	@Override
	public void onDestroy()  {
		// Cancel any running file or builder work, unless a save is in progress
		if (status != PlaylistStatus.SAVING  &&  playlistFile != null) {
			if (playlistFile.state == PlaylistFile.FileState.LOADING  ||
				playlistFile.state == PlaylistFile.FileState.SAVING) {

				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.state == PlaylistBuilder.BuilderState.EXPANDING  ||
				playlistBuilder.state == PlaylistBuilder.BuilderState.BUILDING) {

				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts on the request already
	 * running on the worker thread instead of waiting behind it. The cancel intent is still passed
	 * to super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals (intent.getAction())) {
				// Nothing resets this flag, so any later load or expand handled by this same
				// instance reports itself as cancelled.
				this.cancelled = true;

				// Cancel threads...
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// Cancel the intent service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra (EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra (
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				// Load the stale or fresh file
				if (fileName == null  ||  "".equals (fileName)) {
					// The intent didn't pass the info required to perform...
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (fileName, null);
				}
				else {
					playlist = loadPlaylist (fileName, maxAgeMillis);

					// loadPlaylist returns null both for a stale or missing file and for a
					// cancelled load. These flags are checked afterward to tell the two apart.
					if (this.cancelled  ||
						playlistFile != null  &&  playlistFile.isCancelled()  ||
					    playlistBuilder != null  &&  playlistBuilder.isCancelled())  {

						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (fileName, null);
					} else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE
						// or NOT_FOUND, so receivers can see why no playlist came back.
						if (playlist == null) {
							broadcastPlaylistNotLoaded (fileName);
						} else {
							broadcastPlaylistLoaded (fileName, playlist);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion starts from whichever playlist the last load, expand or
				// setCurrentPlaylist call left.
				final Playlist basePlaylist = getCurrentPlaylist();

				if (basePlaylist == null) {
					// Nothing to expand
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
					return;
				}

				String playlistId = basePlaylist.id;
				Playlist expandedPlaylist = null;

				// Each ID names a string array resource. The four arrays are passed together to
				// addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

				String saveAfterFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a file name other than the empty string. A null
				// name still gives true here; savePlaylist then reports it as ERROR_SAVING.
				boolean saveAfterExpanding =
					!"".equals (saveAfterFileName)  &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled) {  // 1st test if cancelled
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, basePlaylist.id);
				}
				else {
					final Resources resources = getResources();

					if (resources != null) {
						// The builder is kept in the volatile field, not only in a local, so
						// onStartCommand and onDestroy can cancel it while addTracks or build
						// runs.
						playlistBuilder = new PlaylistBuilder (basePlaylist.id, basePlaylist.title);
						if (this.playlistBuilder != null) {

							String[] files = resources.getStringArray (filesResId);
							String[] titles = resources.getStringArray (titlesResId);
							String[] descriptions = resources.getStringArray (descriptionsResId);
							String[] trackTypes = resources.getStringArray (trackTypesResId);

							PlaylistBuilder builder = this.playlistBuilder;
							// The expanded playlist takes the base playlist's ID, title, files,
							// subtitle, folder and description, then gains the tracks from the
							// resource arrays.
							builder.files = basePlaylist.files;
							builder.subtitle = basePlaylist.subtitle;
							builder.folderPath = basePlaylist.folderPath;
							builder.description = basePlaylist.description;
							expandedPlaylist =
								builder.addTracks (files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// 2nd test if cancelled after expansion
				if (this.playlistBuilder != null  &&  this.playlistBuilder.isCancelled())  {

					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus (PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded (basePlaylist);

					// Broadcast that the expanded playlist has been made available
					if (expandedPlaylist != null) {
						final Intent playlistBuilderCompleteIntent = new Intent();

						playlistBuilderCompleteIntent.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
						playlistBuilderCompleteIntent.addCategory (
								Intent.CATEGORY_DEFAULT);

						// Set before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets the expanded playlist.
						setCurrentPlaylist (expandedPlaylist);
						playlistBuilderCompleteIntent.putExtra(
							EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast (
							playlistBuilderCompleteIntent);
					}

					// The save runs on this same worker thread straight away, before the next
					// queued intent is handled.
					if (saveAfterExpanding) {
						savePlaylist (expandedPlaylist, saveAfterFileName);
					}
				}
				else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus (PlaylistStatus.SAVING);
				// Saves the shared current playlist. A null playlist or a missing file name ends
				// in ERROR_SAVING.
				Playlist playlistToSave = PlaylistManager.currentPlaylist;
				String saveFileName = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (playlistToSave, saveFileName);
			}
			else if (ACTION_CANCEL.equals (action)) {
				// Handled in onStartCommand
			}
		}
	}


	/**
	 * Volatile because the worker thread replaces it on each load or save while the main thread
	 * may set its state to CANCELLED.
	 */
	private volatile PlaylistFile playlistFile;

	/**
	 * Volatile for the same reason: the worker builds with it while the main thread may call
	 * cancel on it.
	 */
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Preferences file that holds the persisted status under the PREFS_STATUS key.
	 */
	static final String PREFS_NAME = "com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	/**
	 * broadcastError and broadcastPlaylistNotLoaded copy the name of this value into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public final static String ACTION_LOAD =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.action.LOAD";

    public final static String ACTION_EXPAND =
	    "com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
	    "com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.action.CANCEL";

	// Common prefix of the actions and broadcasts above and below
	static final public String PlaylistManager_ActionPrefix =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.";

	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public final static String BROADCAST_PLAYLIST_LOADED =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public final static String BROADCAST_PLAYLIST_SAVED =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public final static String BROADCAST_PLAYLIST_EXPANDED =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public final static String BROADCAST_ERROR =
		"com.peldetor.Audioplayer_1610003936_11c8f061da.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_PLAYLIST_ID =
		"com.peldetor.PlaylistManager.extra.PLAYLIST_ID";

	public final static String EXTRA_STATUS =
		"com.peldetor.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME =
		"com.peldetor.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.peldetor.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RESID =
			"com.peldetor.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RESID =
			"com.peldetor.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RESID =
			"com.peldetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RESID =
			"com.peldetor.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.peldetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The zero age is what forces the load: loadPlaylist's age test passes for any maxAgeMillis of
	 * 0 or less, so even a file days old loads.
	 */
	static Intent createLoadIntent (Context context, String playlistFileName_Relative) {
		Intent intent = new Intent (
			ACTION_LOAD, null, context,
			PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, playlistFileName_Relative);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);  // force load
		return intent;
	}

	///////////////////////////////
	// Playlist actions and wraps

	private void broadcastSaved (String fileName) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra (PlaylistManager.EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast (broadcastIntent);
	}

	/**
	 * The status must already be set, because its name is always included. The file name and
	 * playlist ID extras are added only when non-null, so receivers must allow for either one
	 * being absent.
	 */
	private void broadcastError (String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction (BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra (EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast (broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded (String fileName) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra (EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra (EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast (broadcastIntent);
	}

	/**
	 * Returns without broadcasting for a null playlist. Otherwise it makes the playlist current
	 * before sending, so receivers can fetch it through getCurrentPlaylist using the ID in the
	 * extras.
	 */
	private void broadcastPlaylistLoaded (String fileName, Playlist playlist) {
		Intent loadPlaylistCompleteIntent;
		if (playlist == null) {
			return;
		}

		loadPlaylistCompleteIntent = new Intent();

		loadPlaylistCompleteIntent.setAction (
			BROADCAST_PLAYLIST_LOADED);
		loadPlaylistCompleteIntent.addCategory (
			Intent.CATEGORY_DEFAULT);

		PlaylistManager.currentPlaylist = playlist;

		loadPlaylistCompleteIntent.putExtra (
			EXTRA_FILENAME, fileName);
		loadPlaylistCompleteIntent.putExtra (
			EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast (
			loadPlaylistCompleteIntent);
	}

	///////////////////////////////
	// File load

	private Playlist loadPlaylist (String fileName, long maxAgeMillis) {
		// The new file object is put in the volatile field before loading so a cancel from the
		// main thread can reach it during load. Null comes back whenever the file is cancelled, in
		// error, stale or missing; only a fresh file yields a Playlist.
		playlistFile = new PlaylistFile();
		Playlist result = null;

		if (playlistFile != null) {
			try {
				long now;

				// The time is taken before the load, so the time spent reading the file does not
				// add to the measured age.
				now = System.currentTimeMillis();

				this.playlistFile.load (this, fileName);

				if (!playlistFile.isCancelled()) {
					if (playlistFile.state != PlaylistFile.FileState.ERROR) {

						// With the default limit of 86,400,000 ms (one day), a file stamped two
						// hours ago has an age of 7,200,000 ms and loads as FRESH; one stamped 25
						// hours ago is STALE. A negative age, from a timestamp later than now,
						// also counts as stale unless the limit is non-positive.
						long fileAge =
							now - playlistFile.timestamp;

						// A non-positive maximum age accepts any file
						if (maxAgeMillis <= 0  ||
							fileAge >= 0  &&
							fileAge <= maxAgeMillis) {

							result = new Playlist (playlistFile, this, (byte) 0);
							setStatus (PlaylistStatus.FRESH);

							AudioService.onPlaylistLoaded (result);
						} else {
							// File is stale
							setStatus (PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {  // FileNotFound is subclass of IOException
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	///////////////////////////////
	// File save

	private void savePlaylist (Playlist playlist, String playlistFileName) {

		if (playlist == null  ||  playlistFileName == null  ||  "".equals (playlistFileName)) {
			// Nothing to save or nowhere to save it
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (playlistFileName, null);
			return;
		}

		this.setStatus (PlaylistStatus.SAVING);
		playlistFile = new PlaylistFile (playlist);
		if (playlistFile != null) {
			try {
				// SAVED and the saved broadcast follow only if save returns without throwing an
				// IOException.
				this.playlistFile.save (this, playlistFileName);
				setStatus (PlaylistStatus.SAVED);
				broadcastSaved (playlistFileName);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_SAVING);

				broadcastError (playlistFileName, null);
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;

		saveStatus (PREFS_STATUS, status);
	}

	private void saveStatus (String preferenceName, PlaylistStatus status) {
		SharedPreferences audio_prefs =
			this.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);

		if (audio_prefs != null) {
			SharedPreferences.Editor editor = audio_prefs.edit();

			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously on the calling thread, so a getStatus call made
				// after setStatus returns already sees the new value.
				editor.commit();
		}}
	}

	/**
	 * Reads the persisted status, so any component gets the last value set by any service
	 * instance, or UNKNOWN when nothing has been stored yet. The stored string must be a
	 * PlaylistStatus name, since valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus (ContextWrapper context_activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get status
		SharedPreferences audio_prefs =
			context_activity.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);

		if (audio_prefs != null) {
			if (audio_prefs.contains (PREFS_STATUS)) {
				result = PlaylistStatus.valueOf (audio_prefs.getString (PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}}

		return result;
	}

	/**
	 * Like getStatus, these helpers read the persisted value rather than the service's field, so
	 * they work without a running service instance.
	 */
	static boolean isExpanding (ContextWrapper context_activity) {
		return getStatus (context_activity) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding (ContextWrapper context_activity) {
		PlaylistStatus status =
				getStatus (context_activity);
		return
			status == PlaylistStatus.LOADING  ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding (ContextWrapper context_activity) {
		PlaylistStatus status =
			getStatus (context_activity);
		return
			status == PlaylistStatus.SAVING  ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Only the ACTION_ and BROADCAST_ strings start with this prefix; the EXTRA_ keys use a
	 * shorter one.
	 */
	public static String getActionPrefix() {
		return PlaylistManager.PlaylistManager_ActionPrefix;
	}

}
