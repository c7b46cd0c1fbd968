package com.zalvilin.player432

/** Synthesis modes of [ToneEngine]. */
enum class ToneMode { TONE, BINAURAL, ISOCHRONIC, SEQUENCE }
