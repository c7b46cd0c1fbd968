// Stand-in for youtubedl-android's request (see YoutubeDL.kt): the URLs and options of one run.
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val urls: List<String>) {
    constructor(url: String) : this(listOf(url))

    private val options = mutableListOf<String>()

    fun addOption(option: String): YoutubeDLRequest = apply { options.add(option) }
    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options.add(option); options.add(argument) }
    fun addOption(option: String, argument: Number): YoutubeDLRequest = addOption(option, argument.toString())

    fun buildCommand(): List<String> = options + urls
}

class YoutubeDLResponse(val command: List<String>, val exitCode: Int, val elapsedTime: Long, val out: String, val err: String)
