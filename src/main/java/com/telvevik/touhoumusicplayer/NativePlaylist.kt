package com.telvevik.touhoumusicplayer

/**
 * tracks holds the files of the playlist's tracks, in the order they were added.
 */
data class NativePlaylist(
    val id: String,
    val name: String,
    val tracks: List<String>
)
