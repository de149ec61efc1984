/*
 * Holds one owning screen's ordered audio tracks, the current track, and the rules for moving
 * between tracks. A PlaylistExpander builds the tracks, turning each FEED entry into the episodes
 * of an RSS feed it downloads and parses, and build() hands its list to a new Playlist. A
 * PlaylistLoader writes a Playlist to a private JSON file and reads it back for the loader
 * constructor. next, previous and move share currentIndex and, in SHUFFLE order, one static
 * Random. Expander and loader keep volatile states so another thread can watch or cancel their
 * work.
 */
package cloud.torviria.yusufkalo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with the current track, play order and repeat mode. Built by a
 * PlaylistExpander (from the configured track arrays, reading any feed among them), saved and
 * loaded as a JSON file by a PlaylistLoader.
 */
public class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK replays a completed track, and ALL_TRACKS wraps around;
     * see next and move.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlayOrder {SEQUENTIAL, SHUFFLE}

    public enum SortOrder {MANUAL}

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum SkipReason {MANUAL, COMPLETED}

    /**
     * Compared with each element's namespace uri, which the parser reports because readFeed turns
     * namespace processing on.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /** Picks the next track in SHUFFLE order; made by checkInitialized. */
    private static Random random;

    /** The owning detail screen's class name; playlists with the same id are the same list. */
    public String id;
    public String title;
    public String name;
    /** The assets folder of asset tracks; null for the assets root. */
    public String folder;
    public String author;
    public String language;
    public String category;
    public String link;
    public SortOrder sortOrder;
    public PlayOrder playOrder;
    public RepeatMode repeatMode;
    /** When the tracks were expanded, in milliseconds. */
    public long timestamp;
    public PlaylistExpander.ExpanderState expansionState;
    public List<AudioItem> items;
    public String ownerClassName;
    public String ownerName;
    /**
     * toJson does not write this field, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * -1 when no track is current; it is saved and restored but never checked against size, so
     * getItem and getCurrentItem treat an out-of-range value as no current track.
     */
    private int currentIndex;

    /**
     * Takes the expander's item list itself, not a copy, so later changes to either list are seen
     * by both; folder stays null, and the first track becomes current when there is one.
     */
    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        title = expander.title;
        name = expander.name;
        author = expander.author;
        language = expander.language;
        category = expander.category;
        link = expander.link;
        sortOrder = expander.sortOrder;
        playOrder = expander.playOrder;
        repeatMode = expander.repeatMode;
        timestamp = expander.timestamp;
        expansionState = expander.state;
        items = expander.items;
        ownerClassName = expander.ownerClassName;
        ownerName = expander.ownerName;
        currentIndex = size() > 0 ? 0 : -1;
    }

    /** The playlist the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load has parsed the file; json is null before that.
        JSONObject json = loader.json;
        id = getString(json, "id");
        title = getString(json, "title");
        name = getString(json, "name");
        folder = getString(json, "folder");
        author = getString(json, "author");
        language = getString(json, "language");
        category = getString(json, "category");
        link = getString(json, "link");
        String value = getString(json, "sortOrder");
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        sortOrder = value != null ? SortOrder.valueOf(value) : null;
        value = getString(json, "playOrder");
        playOrder = value != null ? PlayOrder.valueOf(value) : null;
        value = getString(json, "repeatMode");
        repeatMode = value != null ? RepeatMode.valueOf(value) : null;
        timestamp = json.optLong("timestamp");
        value = getString(json, "expansionState");
        expansionState = value != null ? PlaylistExpander.ExpanderState.valueOf(value) : null;
        ownerClassName = getString(json, "ownerClassName");
        ownerName = getString(json, "ownerName");
        // When there is no items member, items stays null, which size() treats as an empty list.
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonItem = array.optJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = getString(jsonItem, "uri");
                builder.title = getString(jsonItem, "title");
                builder.description = getString(jsonItem, "description");
                value = getString(jsonItem, "type");
                builder.type = value != null ? AudioItem.AudioType.valueOf(value) : null;
                builder.artist = getString(jsonItem, "artist");
                builder.album = getString(jsonItem, "album");
                builder.date = getString(jsonItem, "date");
                // An absent duration reads as 0.
                builder.duration = jsonItem.optInt("duration");
                items.add(builder.build());
            }
        }
        // A missing currentIndex means no track is current.
        currentIndex = json.optInt("currentIndex", -1);
    }

    /** A string member, or null when it is absent (JSON null is not kept by JSONObject.put). */
    private static String getString(JSONObject json, String key) {
        // isNull is true for an absent key as well as for JSONObject.NULL; optString alone would
        // give "" for an absent key.
        return json.isNull(key) ? null : json.optString(key);
    }

    /** Makes the shared state playlists use (the shuffle's random numbers) if not made yet. */
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the calling screen's configured track types (the string-array
     * "<screen's simple class name>_track_types") hold a feed, which needs expanding.
     */
    static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // For a screen class named MainActivity this looks up the array MainActivity_track_types;
        // getIdentifier gives 0 when the app has no such array, and the answer is then false.
        int typesId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (typesId != 0) {
            for (String type : resources.getStringArray(typesId)) {
                // The comparison is exact and case-sensitive against the constant's name.
                if (AudioItem.AudioType.FEED.name().equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        // Also covers a null items list and a stale currentIndex, both of which give null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean hasItem(int index) {
        return getItem(index) != null;
    }

    /** The uri of the item at index, or null when there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: -1 or a value past the end simply means no current item.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            // A null uri matches the first item whose uri is null.
            if (ObjectUtils.areEqual(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Moves to the track after the current one and returns its index, or returns -1 and stays
     * where it is when there is none, which tells the player to stop. ONE_TRACK repeats the
     * current track when it COMPLETED; a MANUAL skip moves on. In SEQUENTIAL order the last track
     * is followed by the first with ALL_TRACKS and by none otherwise. SHUFFLE has no end: it
     * picks another track at random (the only one when there is one).
     */
    public int next(SkipReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Repeat-one answers before move runs, so it also repeats in SHUFFLE order; with no valid
        // current index it falls through to move.
        if (reason == SkipReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // From -1, meaning no current track, SEQUENTIAL order asks for index 0, the first track.
        return move(currentIndex + 1);
    }

    /**
     * Moves to the track before the current one and returns its index, or returns -1 and stays
     * where it is when there is none. In SEQUENTIAL order the first track is preceded by the
     * last with ALL_TRACKS and by none otherwise; SHUFFLE picks another track at random.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // From -1 in SEQUENTIAL order this asks for -2, which gives the last track with ALL_TRACKS
        // and -1 otherwise.
        return move(currentIndex - 1);
    }

    private int move(int index) {
        int count = size();
        // In SHUFFLE order the requested index is ignored; the pick depends only on the current
        // index and the count.
        if (playOrder == PlayOrder.SHUFFLE) {
            checkInitialized();
            if (count == 1 || !isValidIndex(currentIndex)) {
                index = random.nextInt(count);
            } else {
                // One of the other tracks: skip over the current one.
                index = random.nextInt(count - 1);
                if (index >= currentIndex) {
                    index++;
                }
            }
        } else if (index < 0 || index >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // With 3 tracks, asking for 3 wraps to 0 and asking for -1 wraps to 2.
            index = index < 0 ? count - 1 : 0;
        }
        // Only a successful move changes currentIndex; the -1 return above leaves it as it was.
        currentIndex = index;
        return index;
    }

    /**
     * Builds a playlist: from tracks set by the caller, or from the track arrays by withTracks,
     * which reads any feed among them.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, IN_PROGRESS, COMPLETED, CANCELLED}

        public String name;
        public String id;
        public String title;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * volatile so that a thread other than the one running withTracks sees each change.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public String author;
        public String language;
        public String category;
        public String link;

        private final String ownerClassName;
        private final String ownerName;
        /**
         * Polled between tracks and between parser events, so cancel stops a running expansion at
         * the next step.
         */
        private volatile boolean cancelled;
        /** A feed could not be fetched or read; build() then gives no playlist. */
        private boolean failed;

        /** For the screen that owns the playlist; an activity's title becomes the playlist's. */
        public PlaylistExpander(Context context) {
            // This constructor leaves id null; ownerClassName gets the full class name and
            // ownerName the simple one.
            ownerClassName = context.getClass().getName();
            ownerName = context.getClass().getSimpleName();
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        /** For the playlist with this id, the owning screen's class name. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            ownerClassName = id;
            // Keeps the text after the last dot, so "a.b.MainActivity" gives "MainActivity"; an id
            // with no dot is kept whole, since lastIndexOf returns -1.
            ownerName = id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
        }

        /**
         * Makes the items from the four parallel track arrays: each track as it is, each FEED
         * entry replaced by the feed's episodes (read from the network, in feed order). Channel
         * title, author, language, category and link replace the expander's own when the feed
         * gives them. A feed that cannot be fetched or read fails the expansion.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // If cancelled before starting, items stay as they were and build gives null.
            if (cancelled) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // The arrays are read in step by index up to files.length, so titles, descriptions and
            // types must be at least that long; a FEED entry's title and description are not used.
            items = new ArrayList<AudioItem>(files.length);
            for (int i = 0; i < files.length && !cancelled; i++) {
                // valueOf throws IllegalArgumentException for a type string that names no
                // AudioType.
                AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);
                if (type == AudioItem.AudioType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException ex) {
                        ex.printStackTrace();
                        // Stops at the first bad feed; state stays RUNNING and items keep what was
                        // added so far, but failed makes build return null.
                        failed = true;
                        return this;
                    }
                } else {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
            // Set even when the loop ended by cancellation; the state then stays CANCELLED, as
            // cancel set it.
            timestamp = System.currentTimeMillis();
            if (!cancelled) {
                state = ExpanderState.COMPLETED;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Opened directly rather than through HttpUtils, with 15 s to connect and 30 s allowed
            // between reads.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                // Any status but 200 fails the feed, including a redirect that HttpURLConnection
                // did not follow, such as one from http to https.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // from the stream itself.
                parser.setInput(in, null);
                readChannel(parser);
            } finally {
                connection.disconnect();
            }
        }

        /** Reads an RSS 2.0 document: rss > channel > its fields and its items. */
        private void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem.Builder episode = null;
            // Makes one pass over the parser events; each nextText call moves the parser to the
            // matching end tag, so the loop's next resumes after that element.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                    // Plain RSS elements have no namespace; atom:, media:, googleplay: and others are skipped.
                    boolean plain = parser.getNamespace().isEmpty();
                    // Every episode is a remote file; the tags inside the item fill the builder
                    // until the item's end tag.
                    if (plain && "item".equals(tag)) {
                        episode = new AudioItem.Builder();
                        episode.type = AudioItem.AudioType.REMOTE_FILE;
                    } else if (episode != null) {
                        if (itunes && "duration".equals(tag)) {
                            episode.duration = parseDuration(parser.nextText());
                        } else if (itunes && "author".equals(tag)) {
                            episode.artist = parser.nextText().trim();
                        } else if (plain && "title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if (plain && "description".equals(tag)) {
                            // The description is HTML: its text, without the tags.
                            episode.description = Html.fromHtml(parser.nextText(),
                                    Html.FROM_HTML_MODE_LEGACY).toString().trim();
                        } else if (plain && "pubDate".equals(tag)) {
                            episode.date = parser.nextText().trim();
                        } else if (plain && "enclosure".equals(tag)) {
                            // The enclosure's url attribute, read without a namespace, is what
                            // gets played; an item with several enclosures keeps the last one.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (parser.getDepth() == 3) {
                        // A field of the channel itself (rss > channel > field).
                        if (itunes && "author".equals(tag)) {
                            channelAuthor = parser.nextText().trim();
                            // channelAuthor also fills the artist of later items that have no
                            // itunes:author; items that ended earlier in the document get no
                            // channel values.
                            author = channelAuthor;
                        } else if (plain && "title".equals(tag)) {
                            // The depth test keeps nested titles out: channel > image > title sits
                            // at depth 4, so an image title never replaces the channel title.
                            channelTitle = parser.nextText().trim();
                            title = channelTitle;
                        } else if (plain && "language".equals(tag)) {
                            language = parser.nextText().trim();
                        } else if (plain && "category".equals(tag)) {
                            category = parser.nextText().trim();
                        } else if (plain && "link".equals(tag)) {
                            link = parser.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null
                        && "item".equals(parser.getName())) {
                    // An item without an enclosure has nothing to play.
                    if (episode.uri != null && !episode.uri.isEmpty()) {
                        // album takes the channel title as read so far, which is null when the
                        // channel's title comes after this item.
                        episode.album = channelTitle;
                        if (episode.artist == null) {
                            episode.artist = channelAuthor;
                        }
                        items.add(episode.build());
                    }
                    // Cleared so that tags after the item are read as channel fields again.
                    episode = null;
                }
            }
        }

        /** itunes:duration: seconds, or [h:]mm:ss; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // "1:02:03" gives 1, then 62, then 3723; "3600" gives 3600; an empty part or a
                    // decimal such as "45.5" gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException ex) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when the expansion was cancelled or a feed failed. */
        public Playlist build() {
            // A cancel after a finished expansion still makes this null.
            if (cancelled || failed) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
            // Both flags are set: the loops poll cancelled, and observers read state.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files dir. A loaded
     * playlist is made with Playlist(PlaylistLoader, Context).
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        /**
         * public and volatile, so another thread can set it to CANCELLED to stop load, which polls
         * isCancelled between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the saved playlist's tracks were read (its timestamp), in milliseconds. */
        public long timestampMillis;

        /**
         * Set only by the constructor that takes a playlist; save needs it.
         */
        private Playlist playlist;
        /** The file read by load. */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that is not a saved
         * playlist leaves the state FAILED. Returns at once when cancelled.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException when the file is missing, which leaves
            // the state RUNNING.
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // A cancel is seen after the next read, and the bytes of that read are dropped.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // json is kept even when the timestamp below is missing, so only state COMPLETED
                // means both steps worked.
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws for a missing or non-numeric timestamp, which makes the file
                // count as not a saved playlist.
                timestampMillis = json.getLong("timestamp");
                state = LoaderState.COMPLETED;
            } catch (JSONException ex) {
                ex.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                // toJson dereferences playlist, so a loader made with the no-argument constructor
                // fails here with a NullPointerException.
                text = toJson(playlist).toString();
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException(ex);
            }
            // MODE_PRIVATE replaces any existing file of that name; a failed write throws and
            // leaves the state RUNNING.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // timestampMillis then matches what load would read from this file.
            timestampMillis = playlist.timestamp;
            state = LoaderState.COMPLETED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // The keys must match those read by Playlist(PlaylistLoader, Context); null fields are
            // left out, because put with a null value removes the key.
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("author", playlist.author);
            json.put("language", playlist.language);
            json.put("category", playlist.category);
            json.put("link", playlist.link);
            json.put("sortOrder", nameOf(playlist.sortOrder));
            json.put("playOrder", nameOf(playlist.playOrder));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            // Written as a long, which the getLong call in load needs.
            json.put("timestamp", playlist.timestamp);
            json.put("expansionState", nameOf(playlist.expansionState));
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("ownerName", playlist.ownerName);
            // Saved as it is, -1 included.
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.items != null) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("type", nameOf(item.type));
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("date", item.date);
                    // Written even when 0, the value an absent duration reads as.
                    jsonItem.put("duration", item.duration);
                    array.put(jsonItem);
                }
                json.put("items", array);
            }
            return json;
        }

        private static String nameOf(Enum<?> value) {
            // Enums are stored by name, so renaming a constant makes saved files fail valueOf when
            // they are read back.
            return value != null ? value.name() : null;
        }

        public boolean isCancelled() {
            // True only after the state has been set to CANCELLED.
            return state == LoaderState.CANCELLED;
        }
    }
}
