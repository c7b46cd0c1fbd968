/*
 * Builds the License settings card from LicenseManager's status, plan and kind. A status line and
 * a feature summary are always shown. Any non-PRO status adds a purchase link, a code field and an
 * Activate button that launches activateLicense in the injected scope. PRO licenses of kind "paid"
 * get only a re-check button, and other PRO kinds get no controls. The typed code and the busy
 * flag live in remembered Compose state, so both reset once the card leaves composition.
 */
package com.zalvilin.player432

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * License card — shows current status (Free/Trial/Pro), price info, and
 * the activation field.
 */
class LicenseItem(
    private val context: Context,
    private val scope: CoroutineScope,
    private val playerState: PlayerState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SettingsCard("License") {
            // Both holders are handed to activateLicense as they are, so that function can read
            // the typed code and change the busy flag.
            val keyInput = remember { mutableStateOf("") }
            val checking = remember { mutableStateOf(false) }
            val status = LicenseManager.status
            val statusLine = when (status) {
                LicenseStatus.PRO -> {
                    // Known plan ids become display names, for example "yearly" gives "Pro —
                    // Yearly"; any other id is shown unchanged, and a null plan leaves "Pro — "
                    // with nothing after it.
                    val plan = when (LicenseManager.plan) {
                        "monthly" -> "Monthly"
                        "yearly" -> "Yearly"
                        "lifetime" -> "Lifetime"
                        else -> LicenseManager.plan ?: ""
                    }
                    "Pro — $plan" + if (LicenseManager.kind == "dev")
                        " (owner dev code — never expires)" else ""
                }
                // The day count is shown as LicenseManager reports it, so one day reads "1
                // day(s)".
                LicenseStatus.TRIAL -> "Trial — ${LicenseManager.trialDaysLeft} day(s) of full access left"
                LicenseStatus.FREE -> "Free — premium features are locked"
            }
            // Only FREE gets the warning colour; TRIAL and PRO share the lime colour.
            Text(
                statusLine,
                color = if (LicenseManager.status == LicenseStatus.FREE) AppColors.orange else AppColors.lime,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Free forever: the library player, 432 Hz live retune, exports, " +
                    "basic frequency tones, crossfade and lyrics. Pro unlocks " +
                    "downloads, Sessions, layer mode, EQ, rituals, bedtime/wake-up " +
                    "and the chakra sweep.",
                color = AppColors.textDim,
                style = MaterialTheme.typography.bodySmall
            )
            // TRIAL users see the purchase and activation controls too, because the test is on PRO
            // alone.
            if (LicenseManager.status != LicenseStatus.PRO) {
                Spacer(Modifier.height(12.dp))
                PrimaryButton(
                    "Get Pro — from $7.99/mo",
                    onClick = {
                        // Opens the purchase page in the browser; a missing browser is ignored.
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://player-store.example/432/")
                        )
                        runCatching { context.startActivity(intent) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = AppColors.orange
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Plans: $7.99/mo · $49.99/yr · $119 lifetime. Opens the 432 Player page in your browser. After checkout you'll get a license code — paste it below to unlock Pro on this device.",
                    color = AppColors.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                // The field forces capital letters, no autocorrect and an ASCII keyboard, but the
                // text is stored exactly as typed, with no trimming or case change here.
                OutlinedTextField(
                    value = keyInput.value,
                    onValueChange = { keyInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("License code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Ascii
                    )
                )
                Spacer(Modifier.height(8.dp))
                // The checking flag is set before the coroutine starts, so a second tap cannot
                // start another activation. Nothing in this file clears it, so the button stays
                // disabled until activateLicense resets the holder it receives. A blank or
                // whitespace-only code also keeps the button disabled.
                PrimaryButton(
                    if (checking.value) "Activating…" else "Activate",
                    onClick = {
                        checking.value = true
                        scope.launch { activateLicense(playerState, keyInput, checking) }
                    },
                    enabled = keyInput.value.isNotBlank() && !checking.value
                )
            } else if (LicenseManager.kind == "paid") {
                Spacer(Modifier.height(8.dp))
                // The re-check has no busy flag, so each tap launches another recheckLicense
                // coroutine.
                SecondaryButton("Re-check license", onClick = {
                    scope.launch { recheckLicense(playerState) }
                })
            }
        }
    }
}
