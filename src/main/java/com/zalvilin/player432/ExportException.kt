/*
 * Exception type that carries only a message, with no cause attached.
 */
package com.zalvilin.player432

class ExportException(message: String) : Exception(message)
