/*
 * Draws the library. It shows a permission prompt until access is granted, then a scrollable tab
 * row over a list or an album grid, or a single opened list with a back arrow in place of the
 * tabs. LibraryScreen owns the state: the selected tab, the import flag, the scanned device
 * playlists and the opened list. It hands that state through LibraryListContent to
 * libraryScreensLazyList, which emits the rows for every tab except Albums. A row opens a list by
 * passing an OpenedList back through onOpen; this sets opened, and the next composition switches
 * the screen to that list. Playlist changes go through AppStore, and the name dialogs report a
 * trimmed name or null.
 */
package com.zalvilin.player432

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry order sets the tab order, and LibraryScreen uses ordinal as the selected tab index, so
 * reordering the entries moves the tabs and the selection together.
 */
enum class LibraryTab(val label: String) {
    SONGS("Songs"), ALBUMS("Albums"), ARTISTS("Artists"), FOLDERS("Folders"),
    PLAYLISTS("Playlists"), FAVORITES("Favorites"), HISTORY("History"),
}

/** An opened list: its title, its tracks and, for a playlist, its id. */
data class OpenedList(val title: String, val tracks: List<Track>, val playlistId: String? = null)

@Composable
fun LibraryScreen(state: PlayerState, granted: Boolean, onRetry: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Without permission nothing else is set up: no state holders, no launcher and no device scan,
     * only the prompt and its retry button.
     */
    if (!granted) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("432 Player needs access to your music to build the library.", color = AppColors.textDim)
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Allow access", onClick = onRetry)
        }
        return
    }
    /**
     * These holders are passed by reference, so libraryScreensLazyList and the import launcher
     * change the same values that this screen reads.
     */
    val tab = remember { mutableStateOf(LibraryTab.SONGS) }
    val importing = remember { mutableStateOf(false) }
    val found = remember { mutableStateOf<List<PlaylistImport.Found>>(emptyList()) }
    var opened by remember { mutableStateOf<OpenedList?>(null) }
    /**
     * A cancelled picker delivers null and changes nothing. Otherwise importing is set before the
     * coroutine starts, so the import row sees it at once, and the same holder is passed to
     * importPickedPlaylist.
     */
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) { importing.value = true; scope.launch { importPickedPlaylist(state, context, uri, importing) } }
    }
    /**
     * Keyed on Unit, the scan runs once when this branch first composes. It runs off the main
     * thread, and its result replaces the empty list that the Playlists tab starts with.
     */
    LaunchedEffect(Unit) { found.value = withContext(Dispatchers.IO) { PlaylistImport.scanDevice(context) } }

    opened?.let { list ->
        BackHandler { opened = null }
        // A playlist is read again from AppStore, so removals show at once.
        val pl = list.playlistId?.let { id -> AppStore.playlists.firstOrNull { it.id == id } }
        // Tracks follow the playlist's stored order, and ids with no loaded track are dropped. For
        // example, a playlist holding ids 5 and 9, where only 9 is loaded, shows one row.
        val tracks = if (pl != null) pl.trackIds.mapNotNull { id -> state.tracks.firstOrNull { it.id == id } } else list.tracks
        // Only saved playlists get a remove action. Albums, artists, folders and favorites pass
        // null.
        val onRemove: ((Track) -> Unit)? = pl?.let { p -> { t: Track -> AppStore.removeFromPlaylist(context, p.id, t.id) } }
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { opened = null }) { Icon(Icons.Filled.ArrowBack, "Back") }
                // The playlist's current name takes precedence over the title captured on open, so
                // a rename shows here at once.
                Text(pl?.name ?: list.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
            val content = TrackListItemContent(tracks, onRemove, state, tracks)
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp)) {
                items(tracks.size) { i -> content(this, i) }
            }
        }
        // Returning here skips the tab row, so an opened list replaces the tabs until back or the
        // arrow clears opened.
        return
    }

    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = tab.value.ordinal, containerColor = AppColors.bg, edgePadding = 8.dp) {
            LibraryTab.entries.forEach { t ->
                Tab(tab.value == t, { tab.value = t }, text = { Text(t.label) })
            }
        }
        if (!state.libraryLoaded) {
            Text("Reading your library…", color = AppColors.textDim, modifier = Modifier.padding(16.dp))
        } else if (tab.value == LibraryTab.ALBUMS) {
            // groupBy keeps the order in which albums first appear in state.tracks. Two albums
            // that share a name merge into one tile.
            val albums = state.tracks.groupBy { it.album }.entries.toList()
            // The album name that is passed back is looked up again in albums to get its tracks.
            val item = AlbumsTabItem(albums) { album -> opened = OpenedList(album, albums.first { it.key == album }.value) }
            LazyVerticalGrid(GridCells.Fixed(2), contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(albums.size) { i -> item(this, i) }
            }
        } else {
            // The onOpen calls in libraryScreensLazyList pass an OpenedList, and this cast
            // requires one.
            val onOpen: (Any?) -> Any? = { opened = it as OpenedList }
            // LibraryListContent is typed as a function of Any?, so it is cast to the receiver
            // lambda type LazyColumn expects. At run time both are one-argument functions, and
            // invoke receives the LazyListScope as its argument.
            @Suppress("UNCHECKED_CAST")
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                content = LibraryListContent(onOpen, context, tab, importLauncher, importing, found, scope, state)
                    as LazyListScope.() -> Unit,
            )
        }
    }
}

/** The rows of every list tab of the library. */
@Suppress("UNCHECKED_CAST")
fun libraryScreensLazyList(
    onOpen: (Any?) -> Any?,
    context: Context,
    tab: MutableState<*>,
    importLauncher: ManagedActivityResultLauncher<*, *>,
    importing: MutableState<*>,
    found: MutableState<*>,
    scope: CoroutineScope,
    state: PlayerState,
    list: LazyListScope,
) = with(list) {
    // The Folders tab uses this two-line row; a tap opens the given tracks under the given title.
    fun openRow(title: String, detail: String, tracks: List<Track>) = item {
        Column(Modifier.fillMaxWidth().clickable { onOpen(OpenedList(title, tracks)) }.padding(vertical = 10.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(detail, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        }
    }
    // This map is built on each call for the History lookups. If two tracks share an id, the later
    // one wins.
    val byId = state.tracks.associateBy { it.id }
    // The when covers every LibraryTab, so a new tab needs a branch here.
    when (tab.value as LibraryTab) {
        LibraryTab.SONGS -> {
            // With no tracks the message is the only row, since items(0) adds nothing.
            if (state.tracks.isEmpty()) item { Text("No music found on this device.", color = AppColors.textDim) }
            val content = SongsTabItemContent(state.tracks, state)
            // LazyColumn requires unique keys, so the keys that SongsTabKeyLambda yields for the
            // indexes must not repeat.
            items(state.tracks.size, key = SongsTabKeyLambda({ it.id }, state.tracks)) { i -> content(this, i) }
        }
        // toSortedMap uses natural String order, which is case-sensitive: an artist starting with
        // B comes before one starting with a.
        LibraryTab.ARTISTS -> state.tracks.groupBy { it.artist }.toSortedMap().forEach { (artist, tracks) ->
            item {
                Column(Modifier.fillMaxWidth().clickable(onClick = ArtistOpenAction({ onOpen(OpenedList(it, tracks)) }, artist))
                    .padding(vertical = 10.dp)) {
                    Text(artist, fontWeight = FontWeight.SemiBold)
                    Text("${tracks.size} songs", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Folders are sorted by full relative path, and each row is titled with the last path
        // segment. Tracks whose folderName is blank, such as those at the storage root with an
        // empty path, show as /.
        LibraryTab.FOLDERS -> state.tracks.groupBy { it.folderPath }.toSortedMap().forEach { (path, tracks) ->
            openRow(tracks.first().folderName.ifBlank { "/" }, path, tracks)
        }
        LibraryTab.FAVORITES -> {
            // Favorites keep the order of state.tracks. Favorite ids with no loaded track are left
            // out.
            val favs = state.tracks.filter { it.id in AppStore.favorites }
            if (favs.isEmpty()) item { Text("Tap the heart in Now Playing to add favorites.", color = AppColors.textDim) }
            val content = TrackListItemContent(favs, null, state, favs)
            items(favs.size) { i -> content(this, i) }
        }
        LibraryTab.HISTORY -> {
            // The newest play comes first and every history entry becomes a row, so a track played
            // three times appears three times. Entries for tracks that are no longer loaded are
            // dropped.
            val played = AppStore.history.sortedByDescending { it.playedAtMs }.mapNotNull { byId[it.trackId] }
            val content = TrackListItemContent(played, null, state, played)
            items(played.size) { i -> content(this, i) }
        }
        // Rows come in this order: New playlist, import, saved playlists, then the playlists found
        // on the device.
        LibraryTab.PLAYLISTS -> {
            item { NewPlaylistButton(context) }
            val importItem = PlaylistImportItem(importLauncher as ManagedActivityResultLauncher<Array<String>, Uri?>, importing as MutableState<Boolean>)
            item { with(importItem) { Content() } }
            // A saved playlist opens with an empty track list and its id, and LibraryScreen then
            // reads its tracks from AppStore by that id.
            AppStore.playlists.forEach { pl ->
                item { PlaylistRow(context, pl) { onOpen(OpenedList(pl.name, emptyList(), pl.id)) } }
            }
            // found starts empty and is filled by the scan in LibraryScreen, so the device section
            // appears only after the scan returns results.
            val devicePlaylists = found.value as List<PlaylistImport.Found>
            if (devicePlaylists.isNotEmpty()) item { GroupHeader("On this phone") }
            val content = PlaylistsTabItemContent(devicePlaylists, scope, state, context, importing as MutableState<Boolean>)
            items(devicePlaylists.size) { i -> content(this, i) }
        }
        // LibraryScreen draws Albums as a grid, so this branch adds no rows.
        LibraryTab.ALBUMS -> Unit
    }
}

@Composable
private fun NewPlaylistButton(context: Context) {
    // The dialog reports null on cancel, so a single callback closes it and creates a playlist
    // only on Save.
    var naming by remember { mutableStateOf(false) }
    TextButton(onClick = { naming = true }) { Text("New playlist") }
    if (naming) NameDialog("New playlist", "") { name -> naming = false; name?.let { AppStore.createPlaylist(context, it) } }
}

@Composable
private fun PlaylistRow(context: Context, pl: Playlist, onOpen: () -> Unit) {
    var renaming by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(pl.name, fontWeight = FontWeight.SemiBold)
            Text("${pl.trackIds.size} songs", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = { renaming = true }) { Icon(Icons.Filled.Edit, "Rename") }
        // Delete takes effect at once, with no confirming dialog.
        IconButton(onClick = { AppStore.deletePlaylist(context, pl.id) }) { Icon(Icons.Filled.Delete, "Delete") }
    }
    // The dialog opens with the current name already filled in.
    if (renaming) NameDialog("Rename playlist", pl.name) { name -> renaming = false; name?.let { AppStore.renamePlaylist(context, pl.id, it) } }
}

/** Asks for a name; null when cancelled. */
@Composable
private fun NameDialog(title: String, initial: String, onDone: (String?) -> Unit) {
    // initial is read only when the dialog enters composition, and typed text stays local until
    // Save.
    var name by remember { mutableStateOf(initial) }
    // Save is disabled for blank input and sends the trimmed text, so "  Mix " is saved as "Mix".
    // Tapping outside or pressing Cancel both give null.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = { TextButton(onClick = { onDone(name.trim()) }, enabled = name.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text("Cancel") } },
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) },
    )
}

/** Adds [PlayerState.trackForPlaylist] to a chosen or new playlist. */
@Composable
fun AddToPlaylistDialog(state: PlayerState) {
    // The dialog shows only while a track is pending, and clearing trackForPlaylist closes it.
    val track = state.trackForPlaylist ?: return
    val context = LocalContext.current
    var naming by remember { mutableStateOf(false) }
    // The name dialog replaces the chooser. Cancelling it resets naming but keeps
    // trackForPlaylist, so the chooser comes back. Saving creates the playlist with the track and
    // closes both dialogs.
    if (naming) {
        NameDialog("New playlist", "") { name ->
            naming = false
            if (name != null) { AppStore.createPlaylistWithTracks(context, name, listOf(track.id)); state.trackForPlaylist = null }
        }
        return
    }
    AlertDialog(
        onDismissRequest = { state.trackForPlaylist = null },
        confirmButton = { TextButton(onClick = { naming = true }) { Text("New playlist") } },
        dismissButton = { TextButton(onClick = { state.trackForPlaylist = null }) { Text("Cancel") } },
        title = { Text("Add \"${track.title}\" to…") },
        text = {
            Column {
                if (AppStore.playlists.isEmpty()) Text("No playlists yet.", color = AppColors.textDim)
                AppStore.playlists.forEach { pl ->
                    Text(pl.name, modifier = Modifier.fillMaxWidth().clickable {
                        // Tapping a playlist adds the track and closes the dialog in one step.
                        AppStore.addToPlaylist(context, pl.id, track.id); state.trackForPlaylist = null
                    }.background(AppColors.surface).padding(12.dp))
                    Spacer(Modifier.height(4.dp))
                }
            }
        },
    )
}
