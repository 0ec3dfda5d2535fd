/*
 * Immutable record of one comment, its author and edit state.
 */
package com.telvevik.touhoumusicplayer

data class NativeComment(
    val id: String,
    val uid: String,
    val name: String,
    val text: String,
    val createdAt: String,
    val edited: Boolean
)
