// Stand-in for youtubedl-android's info mapper (see YoutubeDL.kt): the fields the app reads.
package com.yausername.youtubedl_android.mapper

class VideoInfo(val id: String?, val title: String?, val uploader: String?, val duration: Int, val thumbnail: String?, val webpageUrl: String?)
