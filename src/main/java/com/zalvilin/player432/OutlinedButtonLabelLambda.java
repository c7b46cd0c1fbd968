/*
 * Composable content lambda that draws a fixed label string, given at construction, through
 * PlainText. Compose calls the generic invoke, which casts the arguments and forwards them to the
 * typed invoke that does the drawing.
 */
package com.zalvilin.player432;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// Content of a preset OutlinedButton in CustomDurationDialog
final class OutlinedButtonLabelLambda implements Function3 {
    private final String label;

    OutlinedButtonLabelLambda(String label) {
        this.label = label;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        // The changed flags arrive boxed, so they are unboxed through Number, and Unit.INSTANCE is
        // returned as the Kotlin result.
        invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope scope, Composer composer, int changed) {
        // The body is skipped only when changed masked with 17 equals 16 and the composer allows
        // skipping. For example, changed 16 gives 16 & 17 = 16 and may skip, while changed 17
        // gives 17 and always redraws.
        if ((changed & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace start and end run only while tracing is active, so each start is paired with
            // the end below.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(678596321, changed, -1, "com.zalvilin.player432.CustomDurationDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SessionsScreen.kt:140)");
            }
            ComponentsKt.PlainText(this.label, composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
