/*
 * A fixed set of three license states, with no attached data.
 */
package com.zalvilin.player432

enum class LicenseStatus { TRIAL, PRO, FREE }
