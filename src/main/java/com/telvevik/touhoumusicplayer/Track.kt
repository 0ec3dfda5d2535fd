package com.telvevik.touhoumusicplayer

/**
 * One track of the catalogue in assets/catalogue.json. A data class, so the adapter's diff can
 * compare whole tracks with ==.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val game: String,
    val file: String,
    val cover: String
)
