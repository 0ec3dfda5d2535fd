/*
 * Immutable record of a signed-in user's identity and tokens.
 */
package com.telvevik.touhoumusicplayer

data class NativeAccount(
    val uid: String,
    val email: String,
    val name: String,
    val idToken: String,
    val refreshToken: String
)
