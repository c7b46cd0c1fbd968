/*
 * Builds the settings screen as one scrolling LazyColumn of cards, most drawn through
 * SettingsCard, all reading from and writing to a shared PlayerState. Typed input lives in
 * remembered local state and reaches PlayerState or LicenseManager only when a button is pressed.
 * License buttons launch coroutines in the screen's scope and put the text LicenseManager returns
 * into state.message, as do the RDP, countries and suspend helpers below. The usage cards derive
 * span totals, per-day counts and recent events from AppStore.history each time they compose.
 */
package com.zalvilin.player432

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    state: PlayerState
) {
    val context = LocalContext.current
    // One scope tied to this composition, shared by every button handler below, so launched
    // license calls are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp)
    ) {
        item(content = SettingsScreenItems.title)

        /* ---------------- LICENSE ---------------- */
        item {
            Text(
                "License",
                color = AppColors.lime,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            Spacer(Modifier.height(8.dp))
        }

        item {
            SettingsCard("Activate License") {
                // The field is seeded from state.activationCode only when this item first
                // composes; later changes to the stored code do not overwrite what is typed.
                // Remembered state in a lazy item is also dropped when the item scrolls out of
                // composition.
                var codeText by remember {
                    mutableStateOf(state.activationCode)
                }
                var activating by remember { mutableStateOf(false) }

                OutlinedTextField(
                    value = codeText,
                    onValueChange = { codeText = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Enter activation code") },
                    colors = darkFields()
                )

                Spacer(Modifier.height(8.dp))

                // activating is set before the launch so the button disables and shows the spinner
                // at once, and is cleared only after activate returns. The enabled check trims,
                // but codeText is passed to activate as typed.
                Button(
                    onClick = {
                        activating = true
                        scope.launch {
                            state.message = LicenseManager.activate(codeText)
                            activating = false
                        }
                    },
                    enabled = codeText.trim().isNotEmpty() && !activating,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.lime,
                        contentColor = AppColors.bg
                    ),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    if (activating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Activate", fontWeight = FontWeight.Black)
                    }
                }

                Spacer(Modifier.height(8.dp))

                val activated = state.isActivationValid
                KeyValueRow("Status", if (activated) "Activated" else "Activation required")
                KeyValueRow(
                    "Code",
                    if (state.activationCode.isBlank()) "—" else maskCode(state.activationCode)
                )
                // Zero marks that no check has happened yet, so it shows "Never" instead of a
                // formatted time.
                KeyValueRow(
                    "Last Checked",
                    if (state.lastActivationCheckedAt == 0L) "Never"
                    else formatTimeOnly(state.lastActivationCheckedAt)
                )

                Spacer(Modifier.height(8.dp))

                // Has no busy flag, so each tap launches another checkNow call and the last one to
                // finish sets the message.
                Button(
                    onClick = {
                        scope.launch {
                            state.message = LicenseManager.checkNow()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.surface,
                        contentColor = AppColors.limeSoft
                    ),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text("Check Now", fontWeight = FontWeight.Bold)
                }
            }
        }

        // LicenseItem is called with the screen's context, scope and state, and what it returns is
        // invoked with this item scope.
        item(content = { LicenseItem(context, scope, state)(this) })
        item(content = SettingsScreenItems.equalizerCard)
        item(content = SettingsScreenItems.bedtimeCard)
        item(content = SettingsScreenItems.wakeCard)
        item { SettingsCard("Downloader") { ExtractorCardContent(scope, state, context)(this) } }

        item {
            SettingsCard("Usage") {
                // Recomputed from AppStore.history on each composition of this item. "Total
                // Seconds" is the span between the first and last play, not summed play time. With
                // no history every value is zero, and formatTimeOnly still receives 0.
                val t = allTimeTotals(context)
                KeyValueRow("Total Seconds", prettySeconds(t.seconds))
                KeyValueRow("Total Lifetime", prettyDuration(context, t.gateMs))
                KeyValueRow("Total Opens", t.opens.toString())
                KeyValueRow("Time (All Events)", formatTimeOnly(t.lastAt))
            }
        }

        /* ---------------- RDP ---------------- */
        item {
            SettingsCard("RDP") {
                // All four fields start from the saved PlayerState values and hold edits locally
                // until Save or Launch reads them.
                var ip by remember { mutableStateOf(TextFieldValue(state.rdpIp)) }
                var port by remember { mutableStateOf(TextFieldValue(state.rdpPort)) }
                var user by remember { mutableStateOf(TextFieldValue(state.rdpUsername)) }
                var pass by remember { mutableStateOf(TextFieldValue(state.rdpPassword)) }

                OutlinedTextField(ip, { ip = it }, modifier = Modifier.fillMaxWidth(),
                    singleLine = true, placeholder = { Text("Host IP") }, colors = darkFields())

                OutlinedTextField(port, { port = it }, modifier = Modifier.fillMaxWidth(),
                    singleLine = true, placeholder = { Text("Port") }, colors = darkFields())

                OutlinedTextField(user, { user = it }, modifier = Modifier.fillMaxWidth(),
                    singleLine = true, placeholder = { Text("Username") }, colors = darkFields())

                OutlinedTextField(pass, { pass = it }, modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    placeholder = { Text("Password") }, colors = darkFields())

                Spacer(Modifier.height(10.dp))

                // Host, port and username are trimmed before saving, while the password is kept
                // exactly as typed, spaces included.
                Button(
                    onClick = {
                        state.saveRdp(
                            ip.text.trim(),
                            port.text.trim(),
                            user.text.trim(),
                            pass.text
                        )
                        state.message = "Saved RDP config"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.surface,
                        contentColor = AppColors.limeSoft
                    ),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Save", fontWeight = FontWeight.Bold) }

                Spacer(Modifier.height(8.dp))

                // Builds the link from the current field text rather than the saved values, so an
                // unsaved edit is used for launching too.
                Button(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            data = Uri.parse(
                                state.buildRdpLink(
                                    ip.text.trim(),
                                    port.text.trim(),
                                    user.text.trim(),
                                    pass.text
                                )
                            )
                        }
                        runCatching {
                            context.startActivity(intent)
                            state.message = "Opened RDP client"
                        }.onFailure {
                            state.message = "No RDP client installed"
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.lime,
                        contentColor = AppColors.bg
                    ),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Launch .rdp Client", fontWeight = FontWeight.Black) }
            }
        }

        /* ---------------- COUNTRIES ---------------- */
        item {
            SettingsCard("Countries") {
                val list = state.filteredCountries()
                if (list.isEmpty()) {
                    KeyValueRow("Countries", "None saved")
                } else {
                    // idx is the position in the list returned by filteredCountries(), and that
                    // index is what removeCountryAt receives.
                    list.forEachIndexed { idx, name ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(name, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
                            OutlinedButton(onClick = { state.removeCountryAt(idx) }) {
                                Text("Remove")
                            }
                        }
                    }
                }
                // The input is not cleared after Add, and its raw, untrimmed text is passed to
                // addCountry.
                var input by remember { mutableStateOf(TextFieldValue("")) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Enter country") },
                        colors = darkFields()
                    )
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = { state.addCountry(input.text) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.surface,
                            contentColor = AppColors.limeSoft
                        ),
                        shape = RoundedCornerShape(14.dp)
                    ) { Text("Add", fontWeight = FontWeight.Bold) }
                }
            }
        }

        /* ---------------- CURRENT AD ---------------- */
        item {
            SettingsCard("Current Ad (for Reporting)") {
                // Two lookups: currentAdIndex picks an entry of playlist, and that entry is an
                // index into ads. For playlist [2, 0] and currentAdIndex 1 the card shows ads[0].
                // If either index is out of range, -1 gives null and the card returns with only
                // its title.
                val ad = state.ads.getOrNull(state.playlist.getOrNull(state.currentAdIndex) ?: -1) ?: return@SettingsCard
                KeyValueRow("File", ad.fileName)
                KeyValueRow("Type", ad.type)
                KeyValueRow("Unique ID", ad.uniqueId)
            }
        }

        /* ---------------- PLAYLIST ---------------- */
        item { SettingsCard("Playlist") { PlaylistVideoWeightsEditor(state) } }

        /* ---------------- PROOF ---------------- */
        item { SettingsCard("Proof of Play") { KeyValueRow("Latest Proof", state.latestProofText()) } }

        /* ---------------- REPORTS ---------------- */
        item { SettingsCard("Usage Summary (daily)") { UsageSummaryContent(context) } }
        // The count shown in the title matches the take(64) in UsageDetailsContent.
        item { SettingsCard("Usage Details (last 64 events)") { UsageDetailsContent(context) } }

        item(content = SettingsScreenItems.aboutCard)
        // Trailing space so the last card does not sit flush against the list's bottom padding.
        item { Spacer(Modifier.height(12.dp)) }
    }
}

@Composable
fun SettingsCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters: the bottom padding comes before clip and background, so the 12.dp
    // gap between cards stays uncolored, and the last padding insets the content inside the
    // rounded surface.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(AppColors.surface)
            .padding(16.dp)
    ) {
        Text(
            text = title,
            color = AppColors.lime,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/** Starts activating the typed code; the outcome shows in the message dialog. */
suspend fun activateLicense(state: PlayerState, keyInput: MutableState<String>, checking: MutableState<Boolean>) {
    try {
        state.message = LicenseManager.activate(keyInput.value)
        // The typed key is cleared only when activation leaves the status at PRO; any other result
        // keeps it for correction.
        if (LicenseManager.status == LicenseStatus.PRO) keyInput.value = ""
    } finally {
        // In finally so the caller's busy flag resets even when activate throws.
        checking.value = false
    }
}

suspend fun recheckLicense(state: PlayerState) {
    state.message = LicenseManager.checkNow()
}

/** Shows the first four and last two characters of a code, e.g. "P432••••••••••IJKL" → "P432•••KL". */
fun maskCode(code: String): String =
    if (code.length <= 6) "•".repeat(code.length) else code.take(4) + "•".repeat(code.length - 6) + code.takeLast(2)

/** What the usage cards count: the plays that AppStore's history records. */
data class UsageTotals(val seconds: Long, val gateMs: Long, val opens: Int, val lastAt: Long)

/** The span from the first to the last recorded play, the number of plays and the last one's time. */
fun allTimeTotals(context: Context): UsageTotals {
    // Empty history makes first and last both 0, so every total is zero. Plays at 1000 and 61000
    // ms give seconds 60, gateMs 60000, opens 2, lastAt 61000.
    val h = AppStore.history
    val first = h.minOfOrNull { it.playedAtMs } ?: 0L
    val last = h.maxOfOrNull { it.playedAtMs } ?: 0L
    return UsageTotals((last - first) / 1000, last - first, h.size, last)
}

/**
 * Groups thousands with the default locale's separator, for example 12345 becomes "12,345 s" in
 * English.
 */
fun prettySeconds(seconds: Long): String = "%,d s".format(seconds)

/**
 * Converts to whole seconds and formats as MM:SS or H:MM:SS, so 60000 ms shows "01:00".
 */
fun prettyDuration(context: Context, ms: Long): String = android.text.format.DateUtils.formatElapsedTime(ms / 1000)

/** Plays per day, newest day first. */
@Composable
fun UsageSummaryContent(context: Context) {
    // Dates use the default locale and time zone, so a play is counted on its local calendar day.
    // The yyyy-MM-dd keys sort as text in date order, which lets reverseOrder put the newest day
    // first.
    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
    val days = AppStore.history.groupBy { fmt.format(java.util.Date(it.playedAtMs)) }.toSortedMap(reverseOrder())
    if (days.isEmpty()) KeyValueRow("Plays", "None yet")
    days.forEach { (day, plays) -> KeyValueRow(day, "${plays.size} plays") }
}

/** The last 64 recorded plays, newest first. */
@Composable
fun UsageDetailsContent(context: Context) {
    // Sorting before take(64) keeps the 64 newest plays whatever order history is stored in.
    val events = AppStore.history.sortedByDescending { it.playedAtMs }.take(64)
    if (events.isEmpty()) KeyValueRow("Events", "None yet")
    events.forEach { KeyValueRow(formatTimeOnly(it.playedAtMs), "Played track #${it.trackId}") }
}

/** The ad playlist in play order, one row per entry. */
@Composable
fun PlaylistVideoWeightsEditor(state: PlayerState) {
    // Playlist entries are indices into ads. An index with no matching ad shows "—", so playlist
    // [3] with two ads shows row "#1" as "—".
    if (state.playlist.isEmpty()) KeyValueRow("Playlist", "Empty")
    state.playlist.forEachIndexed { i, adIndex ->
        KeyValueRow("#${i + 1}", state.ads.getOrNull(adIndex)?.fileName ?: "—")
    }
}
