/*
 * Compose settings cards for a bedtime handoff and a morning wake-up session. BedtimeCard and
 * WakeCard read and write their fields on the Schedules object directly, and each change is
 * followed by a call to armBedtime or armWake with the current context. Each card keeps its own
 * showPicker flag, which opens the shared ClockPickerDialog and feeds the chosen 24-hour time
 * back. While a schedule is on and Schedules.canScheduleExact is false, the card adds
 * ExactAlarmWarning, and both cards show only a ProLock when LicenseManager.hasAccess is false.
 */
package com.zalvilin.player432

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 12-hour label for a 24-hour hour/minute pair, e.g. 23:30 -> "11:30 PM". */
fun fmtClock(hour: Int, minute: Int): String {
    // Hours 0–11 count as AM and 12–23 as PM.
    val ampm = if (hour < 12) "AM" else "PM"
    // Converts the hour to 12-hour form: 0 becomes 12 (0:05 → "12:05 AM"), 13–23 lose 12 (23 →
    // 11), and 12 stays 12 (12:00 → "12:00 PM").
    val h = when {
        hour == 0 -> 12
        hour > 12 -> hour - 12
        else -> hour
    }
    // The minute is zero-padded to two digits, so 7:05 shows as "7:05 AM" and not "7:5 AM".
    return "%d:%02d %s".format(h, minute, ampm)
}

/** Clock picker (the M3 TimePicker) in an AlertDialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClockPickerDialog(
    initialHour: Int,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onPick: (Int, Int) -> Unit,
) {
    // The picker state starts from the passed time. Each opening of the dialog creates fresh
    // state, because callers only compose it while their showPicker flag is set.
    val state = rememberTimePickerState(
        initialHour = initialHour, initialMinute = initialMinute)
    // OK reports the picker's hour (0–23) and minute through onPick. Cancel and tapping outside
    // both go to onDismiss, and the caller must clear its own flag in both cases to close the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick(state.hour, state.minute) }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Set time") },
        text = { Column(horizontalAlignment = Alignment.CenterHorizontally) { TimePicker(state = state) } },
    )
}

/**
 * Shows nothing when exact alarms are allowed. Otherwise it shows a warning and a button that
 * opens the system screen for granting exact alarms.
 */
@Composable
private fun ExactAlarmWarning() {
    val ctx = LocalContext.current
    if (!Schedules.canScheduleExact(ctx)) {
        Column {
            Spacer(Modifier.height(8.dp))
            Text(
                "Exact-alarm permission isn't granted, so times may drift by a few minutes " +
                "under battery saving. Grant it for on-the-dot firing:",
                style = MaterialTheme.typography.bodySmall, color = AppColors.orange,
            )
            Spacer(Modifier.height(6.dp))
            OutlinedButton(onClick = {
                runCatching {
                    // runCatching keeps the tap from crashing when no activity on the device
                    // handles this settings intent.
                    ctx.startActivity(
                        Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM").apply {
                            // The package: URI points the settings screen at this app's own entry.
                            data = Uri.parse("package:${ctx.packageName}")
                        }
                    )
                }
            }) { Text("Allow exact alarms") }
        }
    }
}

/** The evening handoff: pick a bedtime and what starts then. */
@Composable
fun BedtimeCard() {
    val ctx = LocalContext.current
    // Without access only the lock is shown, and none of the card's state below is created.
    if (!LicenseManager.hasAccess) { ProLock("Bedtime schedule + handoff"); return }
    var showPicker by remember { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Bedtime handoff", fontWeight = FontWeight.SemiBold)
                Text(
                    "At bedtime the music fades out and your sleep pick starts on its own.",
                    style = MaterialTheme.typography.bodySmall, color = AppColors.textDim,
                )
            }
            // The flag is written before armBedtime runs, so arming sees the new value when the
            // switch is turned on and when it is turned off.
            Switch(
                checked = Schedules.bedtimeEnabled,
                onCheckedChange = {
                    Schedules.bedtimeEnabled = it
                    Schedules.armBedtime(ctx)
                },
            )
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Bedtime:", style = MaterialTheme.typography.bodySmall, color = AppColors.textDim)
            Spacer(Modifier.weight(0.02f))
            OutlinedButton(onClick = { showPicker = true }) {
                Text(fmtClock(Schedules.bedtimeHour, Schedules.bedtimeMinute))
            }
        }

        Spacer(Modifier.height(8.dp))
        Text("Start this:", style = MaterialTheme.typography.bodySmall, color = AppColors.textDim)
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The built-in deep-sleep target is always the first choice. A chip shows as selected
            // when bedtimeTargetId equals its id, and picking one re-arms with that target.
            FilterChip(
                selected = Schedules.bedtimeTargetId == Schedules.TARGET_DEEP_SLEEP,
                onClick = {
                    Schedules.bedtimeTargetId = Schedules.TARGET_DEEP_SLEEP
                    Schedules.armBedtime(ctx)
                },
                label = { Text("Deep Sleep · Alpha") },
            )
            // Shows at most the first two rituals. With none, only the deep-sleep chip appears.
            AppStore.rituals.take(2).forEach { r ->
                FilterChip(
                    selected = Schedules.bedtimeTargetId == r.id,
                    onClick = {
                        Schedules.bedtimeTargetId = r.id
                        Schedules.armBedtime(ctx)
                    },
                    label = { Text(r.name, softWrap = false, maxLines = 1) },
                )
            }
        }
        // The note appears only when rituals are hidden, for example when there are 3 rituals and
        // 2 are shown.
        if (AppStore.rituals.size > 2) {
            Text(
                "(First two rituals shown — bedtime uses one tap pick.)",
                style = MaterialTheme.typography.bodySmall, color = AppColors.textDim,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // The permission warning shows only while the bedtime schedule is on.
        if (Schedules.bedtimeEnabled) ExactAlarmWarning()
    }

    // On a tap → the clock picker (the M3 TimePicker in an AlertDialog).
    if (showPicker) {
        // Hour and minute are both stored before armBedtime runs, so arming uses the full new
        // time, and then the dialog closes.
        ClockPickerDialog(
            initialHour = Schedules.bedtimeHour,
            initialMinute = Schedules.bedtimeMinute,
            onDismiss = { showPicker = false },
            onPick = { h, m ->
                Schedules.bedtimeHour = h
                Schedules.bedtimeMinute = m
                Schedules.armBedtime(ctx)
                showPicker = false
            },
        )
    }
}

/** Wake-up session: schedule a morning session that moves from Alpha toward Beta. */
@Composable
fun WakeCard() {
    val ctx = LocalContext.current
    // Same access gate as the bedtime card.
    if (!LicenseManager.hasAccess) { ProLock("Wake-up sessions"); return }
    var showPicker by remember { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Wake-up session", fontWeight = FontWeight.SemiBold)
                Text(
                    "Instead of an alarm beep: a binaural session starts near-silent in Alpha " +
                    "and swells toward Beta over 5 minutes.",
                    style = MaterialTheme.typography.bodySmall, color = AppColors.textDim,
                )
            }
            // wakeEnabled is updated before armWake, so arming sees the switch's new state.
            Switch(
                checked = Schedules.wakeEnabled,
                onCheckedChange = {
                    Schedules.wakeEnabled = it
                    Schedules.armWake(ctx)
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Wake at:", style = MaterialTheme.typography.bodySmall, color = AppColors.textDim)
            Spacer(Modifier.weight(0.02f))
            OutlinedButton(onClick = { showPicker = true }) {
                Text(fmtClock(Schedules.wakeHour, Schedules.wakeMinute))
            }
        }
        // The permission warning shows only while the wake-up session is on.
        if (Schedules.wakeEnabled) ExactAlarmWarning()
    }
    if (showPicker) {
        // Both wake fields are stored before armWake is called, and then the dialog closes. Cancel
        // leaves the saved time as it was.
        ClockPickerDialog(
            initialHour = Schedules.wakeHour,
            initialMinute = Schedules.wakeMinute,
            onDismiss = { showPicker = false },
            onPick = { h, m ->
                Schedules.wakeHour = h
                Schedules.wakeMinute = m
                Schedules.armWake(ctx)
                showPicker = false
            },
        )
    }
}
