// Stand-in for Android's MediaStore provider, which Robolectric lacks: serves the audio files it
// is given (and the ones the app saves) under content://media/external/audio/media.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.RandomAccessFile

class StubMediaStore : ContentProvider() {
    private class Row(val id: Long, val file: File, val values: MutableMap<String, Any?>)

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = rowFor(uri)?.values?.get(Media.MIME_TYPE) as String?

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Ignores the selection, its arguments and the sort order, and a null projection yields
        // only three columns. The real MediaStore filters, sorts and returns every column.
        val cols = projection ?: arrayOf(Media._ID, Media.DISPLAY_NAME, Media.TITLE)
        val c = MatrixCursor(cols)
        val rows = rowFor(uri)?.let { listOf(it) } ?: if (isAudio(uri)) rows.filter { it.values[Media.IS_PENDING] != 1 } else emptyList()
        rows.forEach { r -> c.addRow(cols.map { if (it == Media._ID) r.id else r.values[it] }) }
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!isAudio(uri)) return null
        val v = values?.keySet()?.associateWith { values.get(it) }?.toMutableMap() ?: mutableMapOf()
        val rel = (v[Media.RELATIVE_PATH] as String? ?: "Music/").trimEnd('/') + "/"
        val name = v[Media.DISPLAY_NAME] as String? ?: "audio"
        val file = File(root(), rel + name).also { it.parentFile?.mkdirs() }
        v[Media.RELATIVE_PATH] = rel
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, add(file, v).id)
    }

    /**
     * Ignores the selection and its arguments, as delete does, and only ever updates the single
     * row that the URI names.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val r = rowFor(uri) ?: return 0
        values?.keySet()?.forEach { r.values[it] = values.get(it) }
        if (r.values[Media.DURATION] == null || r.values[Media.DURATION] == 0L) r.values[Media.DURATION] = wavDurationMs(r.file)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val r = rowFor(uri) ?: return 0
        rows.remove(r); r.file.delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val r = rowFor(uri) ?: return null
        return ParcelFileDescriptor.open(r.file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun isAudio(uri: Uri) = uri.path.orEmpty().startsWith("/external/audio/media")
    private fun rowFor(uri: Uri) = if (isAudio(uri)) uri.lastPathSegment?.toLongOrNull()?.let { id -> rows.firstOrNull { it.id == id } } else null
    private fun root() = File(context!!.filesDir, "stub-media")

    companion object {
        private val rows = mutableListOf<Row>()
        private var nextId = 1L

        private fun add(file: File, v: MutableMap<String, Any?>): Row {
            v.putIfAbsent(Media.IS_MUSIC, 1)
            v.putIfAbsent(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            v.putIfAbsent(Media.ALBUM_ID, (v[Media.ALBUM] as String?)?.hashCode()?.toLong() ?: 0L)
            v.putIfAbsent(Media.TITLE, file.nameWithoutExtension)
            v.putIfAbsent(Media.DURATION, wavDurationMs(file))
            v[Media.DISPLAY_NAME] = file.name
            return Row(nextId++, file, v).also { rows.add(it) }
        }

        /** Serves [file] as a song on the device, in Music/<folder>/. */
        fun addAudio(file: File, title: String, artist: String, album: String, folder: String = "Music/Test"): Long =
            add(file, mutableMapOf(Media.TITLE to title, Media.ARTIST to artist, Media.ALBUM to album,
                Media.RELATIVE_PATH to "$folder/", Media.MIME_TYPE to "audio/x-wav")).id

        /** The files that have been saved under [relativePath], e.g. "Music/432 Player/". */
        fun filesIn(relativePath: String): List<File> =
            rows.filter { it.values[Media.RELATIVE_PATH] == relativePath && it.values[Media.IS_PENDING] != 1 }.map { it.file }

        fun clear() { rows.clear(); nextId = 1L }

        /** Length of a 16-bit PCM WAV file, 0 for anything else. */
        fun wavDurationMs(file: File): Long = runCatching {
            RandomAccessFile(file, "r").use { f ->
                val h = ByteArray(44); f.readFully(h)
                if (String(h, 0, 4) != "RIFF") return 0L
                val b = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                (f.length() - 44) * 1000 / b.getInt(28)
            }
        }.getOrDefault(0L)
    }
}
