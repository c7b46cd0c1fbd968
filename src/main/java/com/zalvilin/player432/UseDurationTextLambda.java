/*
 * Composable content for a button whose text reads "Use " followed by the current value of a
 * shared integer state, formatted by formatDuration. Compose calls the generic invoke, which
 * unboxes the flags and delegates to the typed invoke.
 */
package com.zalvilin.player432;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// Content of the confirm TextButton in CustomDurationDialog
final class UseDurationTextLambda implements Function3 {
    private final MutableState<Integer> valueState;

    UseDurationTextLambda(MutableState<Integer> valueState) {
        this.valueState = valueState;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope scope, Composer composer, int changed) {
        // The block is skipped only when changed masked with 17 equals 16 and the composer permits
        // skipping. Otherwise the text is rebuilt from the current state.
        if ((changed & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1698330038, changed, -1, "com.zalvilin.player432.CustomDurationDialog.<anonymous>.<anonymous> (SessionsScreen.kt:151)");
            }
            // The state is read here, during composition, so a later change to the value makes
            // Compose recompose this text with the new duration.
            ComponentsKt.PlainText("Use " + SessionsScreenKt.formatDuration(this.valueState.getValue()), composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
