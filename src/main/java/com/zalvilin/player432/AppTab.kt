/*
 * Lists the app's five top-level tabs, one constant each.
 */
package com.zalvilin.player432

enum class AppTab { LIBRARY, FREQUENCIES, SESSIONS, DOWNLOADS, SETTINGS }
