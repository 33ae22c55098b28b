/*
 * Keeps one album's tracks with a current index and, for shuffling, a separate play order that
 * maps positions to item indices; advance and previous walk that order under the repeat mode.
 * PlaylistExpander fills the tracks from parallel string arrays, and build copies it into a plain
 * playlist with a start track and, if asked, a shuffled order. PlaylistLoader writes the public
 * fields, tracks, order and current index to a private JSON file and reads them back. Both helpers
 * keep a volatile state that another thread may set to CANCELLED, which their own steps never
 * overwrite.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one album with the order they play in: in the list's order, or shuffled, and
 * repeated as the repeat mode says. Playlists are built from a screen's resource arrays by a
 * PlaylistExpander, and saved and loaded as JSON by a PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the current track moves on: a MANUAL step by the user, or the END_OF_TRACK before it.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * How the playlist came to be: AUTOMATIC playlists are built from the screen's arrays.
     */
    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * Shared by every playlist and created lazily by ensureInitialized, so shuffle calls that
     * before using it.
     */
    private static Random random;

    // The playlist's own fields; each public instance field is copied by the copy constructor
    // and saved in the playlist file.
    public String id;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String location;
    public String category;
    /** The assets folder of the playlist's bundled tracks. */
    public String folder;
    /** The class name of the screen the playlist belongs to. */
    public String ownerName;
    public String version;
    public String comment;
    public String language;
    public String dateAddedLocal;
    public int loadedToShuffledLimit;
    public int artLimit;
    public int artInterval;
    public String noArtFilenames;
    public String date;
    public String attributes;
    public String extras;
    public String metadata;
    public String properties;
    public long timestamp;
    public int maxOfflineDaysAhead;
    public int maxOfflineDaysBack;
    public long startPadMillisecs;
    public String lastAudioType;
    public String info;
    public String encoding;
    public String defaultType;
    public long length;
    public int currentPosition;
    public String options;
    public int filesResId;
    public int titlesResId;
    public int descriptionsResId;
    public int trackTypesResId;
    public PlaylistLoadMode loadMode;
    /**
     * These defaults stay in a loaded playlist whose file lacks the matching keys.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in list order; order must hold each of their indices exactly once, which add keeps by
     * appending the new index.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The item indices in the order they play while shuffling. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex ignores out-of-range values, so it can't clear
     * it.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * A copy of the source's fields and tracks.
     */
    public Playlist(Playlist source) {
        try {
            for (Field field : fields()) {
                field.set(this, field.get(source));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        items.addAll(source.items);
        order.addAll(source.order);
        currentIndex = source.currentIndex;
    }

    /**
     * The copy constructor, save and getPlaylist all match fields by name, so the unspecified
     * order of getDeclaredFields doesn't matter; items, order and currentIndex are private and
     * handled by hand.
     */
    private static List<Field> fields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : Playlist.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Makes sure the random source of shuffling exists.
     */
    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the playlist goes through its playlist manager, which keeps a saved copy and expands
     * it again on refresh: true when a track is remote (type "url" or "stream"). A playlist of
     * bundled files only is built at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only positions present in both arrays are checked; files beyond the end of the types
        // array are ignored.
        for (int i = 0; i < files.length && i < types.length; i++) {
            // The first non-ASSET type decides; empty arrays give false.
            if (AudioItem.Type.of(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * False whenever no track is current, since -1 is never a valid index.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matching uses AudioItem.areSame, and the first match wins when a track appears twice.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri never match, and a null argument matches none.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it. After
     * the last track, ALL_TRACKS goes back to the first; otherwise there is no next track and
     * false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        // With no tracks nothing moves and there is no next track.
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the first in play order is chosen, whatever the reason or repeat
        // mode.
        if (currentIndex < 0) {
            currentIndex = indexAt(0);
            return true;
        }
        // ONE_TRACK replays the same track when it ends; only a MANUAL advance leaves it.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        // Example: sequential, 3 items, current 2 gives position 3, past the end, so ALL_TRACKS
        // wraps to 0 and other modes return false with the index still 2. Shuffled with order
        // [2,0,1] and current 0, positionOf gives 1, so position 2 and the next index is
        // order.get(2) = 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last.
     * Returns false when there is no previous track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Unlike advance, ONE_TRACK plays no part here. Example: sequential with current 0 gives
        // -1, so ALL_TRACKS moves to the last item and other modes return false.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The item at a position of the play order: the shuffled order while shuffling, else the
     * list's.
     */
    private int indexAt(int position) {
        // In SHUFFLE mode this reads order, so order must list every item for positions up to
        // size() - 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * The inverse of indexAt: a linear search of order while shuffling, giving -1 for an index
     * order lacks.
     */
    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * A new random play order for shuffling, starting from the current track.
     */
    public void shuffle() {
        ensureInitialized();
        // Shuffles the existing order in place, so it already lists every index through add or the
        // loader.
        Collections.shuffle(order, random);
        if (currentIndex >= 0) {
            // Integer.valueOf makes this remove(Object), taking out the value currentIndex rather
            // than the element at that position. Example: order [1,2,0] with current 2 becomes
            // [1,0], then [2,1,0], so the current track sits at position 0 and advance continues
            // from it.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Whether the other is the same playlist, that is, has the same id.
     */
    public boolean isSameAs(Playlist other) {
        // Playlists without an id are never the same, not even a playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares position by position in each playlist's own play order, so a shuffled and a
        // sequential playlist match when their effective orders agree.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(indexAt(i)), other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Adds a track at the end of the list and of the play order.
     */
    void add(AudioItem item) {
        // Appending the new index keeps order complete; in a shuffled playlist the new track plays
        // last, not at a random spot.
        items.add(item);
        order.add(items.size() - 1);
    }

    /**
     * Builds a playlist: from the four arrays of tracks (files, titles, descriptions, types), and
     * the playlist fields set on it. Expansion can be cancelled from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        private final Context context;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * An expander without a context; fromResources takes its own context, and expand needs
         * none.
         */
        public PlaylistExpander(String id, String title) {
            this.context = null;
            this.id = id;
            this.title = title;
        }

        /**
         * Expands the tracks of the four string arrays given by their resource ids.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each file, with the title, description and type at the same position
         * (an empty title, no description and a bundled file where an array is shorter).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled and a call
            // after DONE just appends more tracks.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Cancellation is checked before each track, so a cancelled expansion keeps the tracks
            // added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Example: with 3 files and 2 titles the third track gets an empty title; a
                // missing type passes null to AudioItem.Type.of.
                add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.of(i < types.length ? types[i] : null)));
            }
            // A cancel during the loop leaves CANCELLED in place instead of DONE.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * The playlist: its folder is its id unless set, it starts at its first track, shuffled
         * when its shuffle mode says so.
         */
        public Playlist build() {
            // Building copies, so the expander is left unchanged and build can be called again.
            Playlist playlist = new Playlist(this);
            if (playlist.folder == null) {
                playlist.folder = playlist.id;
            }
            // Starts at the first list item; a following shuffle puts that item at the front of
            // the play order.
            if (playlist.size() > 0 && playlist.getCurrentIndex() < 0) {
                playlist.setCurrentIndex(0);
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist to a file of the app's private files, as JSON, and loads it back. The
     * state may be set to CANCELLED from another thread while it runs.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED; start and finish never
         * overwrite it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Used only by save; the no-argument constructor leaves it null, for loading.
         */
        private Playlist playlist;
        /**
         * The parsed file, set by load and read by getPlaylist, which needs a successful load
         * first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            // Any read or parse error, FileNotFoundException included, marks FAILED and is
            // rethrown, with JSON errors wrapped in IOException.
            start();
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is read into memory, in 8 KB chunks, before parsing.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedAt fails like any parse error.
                timestamp = json.getLong("savedAt");
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        /**
         * The playlist that load read.
         */
        public Playlist getPlaylist(Context context) {
            try {
                Playlist loaded = new Playlist();
                for (Field field : fields()) {
                    // Keys absent from the file leave the defaults of a new Playlist, such as
                    // repeatMode OFF.
                    if (!json.has(field.getName())) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    Object value = json.get(field.getName());
                    // Enum fields were saved by name, so their string goes back through enumValue.
                    if (type.isEnum()) {
                        field.set(loaded, enumValue(type, (String) value));
                    } else {
                        field.set(loaded, value);
                    }
                }
                // tracks, order and currentIndex are required; a missing one ends in
                // IllegalStateException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Absent keys come back as null, mirroring save, where putting a null leaves
                    // the key out; type is required and must name an AudioItem.Type constant.
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    // The order is taken as saved, without checking it against the track count.
                    loaded.order.add(order.getInt(i));
                }
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The raw cast is required because Enum.valueOf needs a type bound that Class<?> can't
         * express; an unknown name throws IllegalArgumentException.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object enumValue(Class<?> type, String name) {
            return Enum.valueOf((Class<? extends Enum>) type, name);
        }

        /**
         * Writes the playlist given to the constructor, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor.
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject saved = new JSONObject();
                for (Field field : fields()) {
                    Object value = field.get(playlist);
                    // Null fields are left out and enums written by name, the form getPlaylist
                    // expects.
                    if (value != null) {
                        saved.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                    }
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // savedAt is the wall-clock time of saving, which load exposes as timestamp.
                saved.put("tracks", tracks).put("order", new JSONArray(playlist.order))
                        .put("currentIndex", playlist.currentIndex)
                        .put("savedAt", System.currentTimeMillis());
                // MODE_PRIVATE replaces any earlier file of the same name.
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException | IllegalAccessException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        /**
         * Only PENDING becomes RUNNING; a loader reused after DONE or FAILED keeps that state
         * while it runs again.
         */
        private void start() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        /**
         * Ends a run; a cancelled run stays cancelled.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
