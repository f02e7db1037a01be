/*
 * Holds a playlist's descriptive fields and its track list, plus two working forms of it. A
 * builder appends tracks and snapshots them into a plain Playlist, and a file form loads and saves
 * itself in an app-private binary file. Both keep a volatile state that another thread can set to
 * CANCELLED, and their loops check it between tracks.
 */
package com.peldetor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, in {@link #files}, and what describes it.
 */
public class Playlist {

	public static class Track {
		public final String file, title, description, trackType;

		public Track (String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id = "", title = "", subtitle = "", folderPath = "", description = "";
	public List<Track> files = new ArrayList<>();

	Playlist() {
	}

	Playlist (Playlist playlist) {
		id = playlist.id;
		title = playlist.title;
		subtitle = playlist.subtitle;
		folderPath = playlist.folderPath;
		description = playlist.description;
		// The list is copied so that adding to one playlist's list does not change the other's;
		// the Track objects, whose fields are final, are shared.
		files = new ArrayList<> (playlist.files);
	}

	public Playlist (PlaylistFile file, Context context, byte flags) {
		this (file);
	}

	/**
	 * Makes a playlist out of a base playlist's fields and the tracks added to them.
	 */
	public static class PlaylistBuilder extends Playlist {
		public enum BuilderState { READY, EXPANDING, BUILDING, BUILT, CANCELLED }

		public volatile BuilderState state = BuilderState.READY;

		public PlaylistBuilder (String id, String title) {
			this.id = id;
			this.title = title;
		}

		// Appends one track per entry of the parallel arrays
		public PlaylistBuilder addTracks (String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The state stays EXPANDING after this returns; only build or cancel moves it on.
			state = BuilderState.EXPANDING;
			// Tracks go into a copy that replaces files only at the end, so a reader never sees a
			// list half filled. The loop is bounded by files.length, so the other arrays must be
			// at least as long. A cancel stops it, but the tracks added so far are kept.
			List<Track> tracks = new ArrayList<> (this.files);
			for (int i = 0; i < files.length  &&  !isCancelled(); ++i) {
				tracks.add (new Track (files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			this.files = tracks;
			return this;
		}

		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = BuilderState.BUILDING;
			// The snapshot gets its own copy of the list, so later addTracks calls do not change a
			// built playlist.
			Playlist playlist = new Playlist (this);
			state = BuilderState.BUILT;
			return playlist;
		}

		public void cancel() {
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}

	/**
	 * A playlist as the app's private file holds it, with the time it was saved.
	 */
	public static class PlaylistFile extends Playlist {
		public enum FileState { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

		public volatile FileState state = FileState.READY;
		public long timestamp;

		public PlaylistFile() {
		}

		public PlaylistFile (Playlist playlist) {
			super (playlist);
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		// FileNotFoundException when there is no such file
		public void load (Context context, String name) throws IOException {
			state = FileState.LOADING;
			// The layout is the save time, the five playlist fields and the track count. Then, for
			// each track, come its file, title, description and track type, the order the Track
			// constructor takes.
			try (DataInputStream in = new DataInputStream (new BufferedInputStream (context.openFileInput (name)))) {
				timestamp = in.readLong();
				id = in.readUTF();
				title = in.readUTF();
				subtitle = in.readUTF();
				folderPath = in.readUTF();
				description = in.readUTF();
				files = new ArrayList<>();
				for (int count = in.readInt(); count > 0  &&  !isCancelled(); --count) {
					files.add (new Track (in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// A cancel leaves the state CANCELLED with a partial track list, and the header
				// fields already replaced.
				if (!isCancelled()) {
					state = FileState.LOADED;
				}
			}
		}

		public void save (Context context, String name) throws IOException {
			state = FileState.SAVING;
			try (DataOutputStream out = new DataOutputStream (
					new BufferedOutputStream (context.openFileOutput (name, Context.MODE_PRIVATE)))) {
				timestamp = System.currentTimeMillis();
				out.writeLong (timestamp);
				for (String field : new String[] {id, title, subtitle, folderPath, description}) {
					out.writeUTF (field);
				}
				out.writeInt (files.size());
				for (Track track : files) {
					for (String field : new String[] {track.file, track.title, track.description, track.trackType}) {
						out.writeUTF (field);
					}
				}
			}
			// Reached only if every write and the close succeed; on an IOException the state stays
			// SAVING.
			state = FileState.SAVED;
		}
	}
}
