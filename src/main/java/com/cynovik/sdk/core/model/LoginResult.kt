/*
 * Holds the outcome of a login, including the guide and remember-me flags.
 */
package com.cynovik.sdk.core.model

data class LoginResult(
    val userId: String?,
    val email: String?,
    val humanGuide: Boolean,
    val rememberMe: Boolean
)
