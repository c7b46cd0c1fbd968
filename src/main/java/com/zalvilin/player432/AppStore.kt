/*
 * Holds playlists, favorite track ids, play history and saved rituals as observable Compose state,
 * loaded once from appstore.json in the app's files directory and rewritten in full after every
 * change. Callers run load before reading, then use the mutation methods. Each mutation replaces a
 * whole collection with a new immutable one and then calls save. save serializes all four
 * collections on a background thread, so the file can briefly lag the in-memory state. Loading and
 * saving use the same JSON key names for every field.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** App-wide state store: playlists, favorites, history and rituals, persisted to one JSON file. */
object AppStore {

    /**
     * Each collection is replaced rather than mutated, so assigning a new value is what notifies
     * Compose readers, and the private setters keep all writes inside this object.
     */
    var playlists by mutableStateOf<List<Playlist>>(emptyList())
        private set
    var favorites by mutableStateOf<Set<Long>>(emptySet())
        private set
    var history by mutableStateOf<List<HistoryEntry>>(emptyList())
        private set
    var rituals by mutableStateOf<List<Ritual>>(emptyList())
        private set

    /**
     * It is set before the file is read, so any later call returns at once, even if the first load
     * failed or found no file.
     */
    @Volatile
    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        // Parse errors are swallowed: collections assigned before the failing key keep their
        // loaded values, and the rest keep their previous values, usually empty.
        runCatching {
            val f = File(context.filesDir, "appstore.json")
            // This return exits load itself because runCatching is inline, so all four collections
            // stay empty.
            if (!f.exists()) return
            val o = JSONObject(f.readText())
            playlists = o.optJSONArray("playlists")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    // A playlist without trackIds loads with an empty list, while a missing id or
                    // name throws and abandons the rest of the load.
                    val ids = p.optJSONArray("trackIds")
                        ?.let { a -> (0 until a.length()).map { a.getLong(it) } }
                        .orEmpty()
                    Playlist(id = p.getString("id"), name = p.getString("name"), trackIds = ids)
                }
            } ?: emptyList()
            favorites = o.optJSONArray("favorites")?.let { a ->
                (0 until a.length()).map { a.getLong(it) }.toSet()
            } ?: emptySet()
            history = o.optJSONArray("history")?.let { a ->
                (0 until a.length()).map { i ->
                    val h = a.getJSONObject(i)
                    HistoryEntry(h.getLong("trackId"), h.getLong("at"))
                }
            } ?: emptyList()
            rituals = o.optJSONArray("rituals")?.let { a ->
                (0 until a.length()).map { i ->
                    val r = a.getJSONObject(i)
                    // Missing ritual keys fall back to defaults; for example, a ritual stored with
                    // only id and name loads as mode TONE at 432.0 Hz, 45 s steps, a 200.0 Hz
                    // carrier and a beat of 10.0 to 10.0.
                    val freqs = r.optJSONArray("freqList")
                        ?.let { fa -> (0 until fa.length()).map { fa.getDouble(it) } } ?: emptyList()
                    // save writes a null ambience as an empty string, which maps back to null
                    // here, and volumes are stored as doubles and narrowed back to Float.
                    Ritual(
                        id = r.getString("id"), name = r.getString("name"),
                        mode = r.optString("mode", "TONE"), toneFreq = r.optDouble("toneFreq", 432.0),
                        freqList = freqs, stepSec = r.optInt("stepSec", 45),
                        carrierHz = r.optDouble("carrierHz", 200.0),
                        beatStart = r.optDouble("beatStart", 10.0),
                        beatEnd = r.optDouble("beatEnd", 10.0),
                        wander = r.optBoolean("wander", false),
                        durationSec = r.optLong("durationSec", 0L),
                        ambience = r.optString("ambience").takeIf { it.isNotBlank() },
                        toneVolume = r.optDouble("toneVolume", 0.8).toFloat(),
                        ambienceVolume = r.optDouble("ambienceVolume", 0.7).toFloat(),
                    )
                }
            } ?: emptyList()
        }
    }

    private fun save(context: Context) {
        val app = context.applicationContext
        // Serialization runs off the caller's thread and reads whatever state is current when it
        // runs; one save at a time, so the last to run writes the newest state. Write errors are
        // swallowed.
        Thread {
            synchronized(this) { runCatching {
                val o = JSONObject()
                o.put("playlists", JSONArray().apply {
                    playlists.forEach { pl ->
                        put(JSONObject().apply {
                            put("id", pl.id)
                            put("name", pl.name)
                            put("trackIds", JSONArray().apply { pl.trackIds.forEach { put(it) } })
                        })
                    }
                })
                o.put("favorites", JSONArray().apply { favorites.forEach { put(it) } })
                o.put("history", JSONArray().apply {
                    // Only the first 200 entries are written, and these are the newest because
                    // recordPlay prepends.
                    history.take(200).forEach { h ->
                        put(JSONObject().apply { put("trackId", h.trackId); put("at", h.playedAtMs) })
                    }
                })
                o.put("rituals", JSONArray().apply {
                    rituals.forEach { r ->
                        put(JSONObject().apply {
                            put("id", r.id); put("name", r.name); put("mode", r.mode)
                            put("toneFreq", r.toneFreq); put("stepSec", r.stepSec)
                            put("carrierHz", r.carrierHz); put("beatStart", r.beatStart)
                            put("beatEnd", r.beatEnd); put("wander", r.wander)
                            put("durationSec", r.durationSec); put("ambience", r.ambience ?: "")
                            put("toneVolume", r.toneVolume.toDouble())
                            put("ambienceVolume", r.ambienceVolume.toDouble())
                            put("freqList", JSONArray().apply { r.freqList.forEach { put(it) } })
                        })
                    }
                })
                // The whole file is overwritten each time, so every save carries all four
                // collections, not just the one that changed.
                File(app.filesDir, "appstore.json").writeText(o.toString())
            } }
        }.start()
    }

    fun createPlaylist(context: Context, name: String): Playlist {
        // A random UUID gives the new playlist its id, and a blank or whitespace-only name becomes
        // the default label.
        val pl = Playlist(UUID.randomUUID().toString(), name.ifBlank { "New playlist" }, emptyList())
        playlists = playlists + pl
        save(context)
        return pl
    }

    fun createPlaylistWithTracks(context: Context, name: String, trackIds: List<Long>): Playlist {
        // Duplicate ids are dropped while first-seen order is kept; for example, [5, 3, 5] becomes
        // [5, 3].
        val pl = Playlist(
            UUID.randomUUID().toString(),
            name.ifBlank { "Imported playlist" },
            trackIds.distinct(),
        )
        playlists = playlists + pl
        save(context)
        return pl
    }

    fun renamePlaylist(context: Context, id: String, name: String) {
        // The new name is stored as given, even if blank, and an unknown id changes nothing but
        // still triggers a save.
        playlists = playlists.map { if (it.id == id) it.copy(name = name) else it }
        save(context)
    }

    fun deletePlaylist(context: Context, id: String) {
        playlists = playlists.filterNot { it.id == id }
        save(context)
    }

    fun addToPlaylist(context: Context, playlistId: String, trackId: Long) {
        playlists = playlists.map {
            // A track already present is not appended again, so adding through this method never
            // creates a duplicate.
            if (it.id == playlistId && trackId !in it.trackIds) it.copy(trackIds = it.trackIds + trackId) else it
        }
        save(context)
    }

    fun removeFromPlaylist(context: Context, playlistId: String, trackId: Long) {
        playlists = playlists.map {
            // List minus removes only the first occurrence of trackId.
            if (it.id == playlistId) it.copy(trackIds = it.trackIds - trackId) else it
        }
        save(context)
    }

    fun toggleFavorite(context: Context, trackId: Long) {
        favorites = if (trackId in favorites) favorites - trackId else favorites + trackId
        save(context)
    }

    fun addRitual(context: Context, ritual: Ritual) { rituals = rituals + ritual; save(context) }
    /** Saves what plays now as a ritual; with no tone playing, its ambience alone (a 0 Hz tone). */
    fun saveRitual(context: Context, name: String) {
        // The ambience name and both volumes are read from ToneController at the moment of saving,
        // whichever config is used.
        val config = ToneController.activeConfig ?: ToneConfig(name, "", ToneMode.TONE, 0.0)
        addRitual(context, Ritual.fromConfig(name.ifBlank { "My ritual" }, config,
            ToneController.ambienceName, ToneController.toneVolume, ToneController.ambienceVolume))
    }
    fun deleteRitual(context: Context, id: String) { rituals = rituals.filterNot { it.id == id }; save(context) }

    /** Record a play, skipping consecutive duplicates. */
    fun recordPlay(context: Context, trackId: Long) {
        // Only the newest entry is compared; for example, with history [A, B], playing A again is
        // ignored and playing B gives [B, A, B].
        if (history.firstOrNull()?.trackId == trackId) return
        // New plays go to the front, and the list is capped at 200 so the oldest entry drops off.
        history = (listOf(HistoryEntry(trackId, System.currentTimeMillis())) + history).take(200)
        save(context)
    }
}
