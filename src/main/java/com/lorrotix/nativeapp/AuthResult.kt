package com.lorrotix.nativeapp

/**
 * Pairs the session token with the user it belongs to.
 */
data class AuthResult(
    val token: String,
    val user: Person,
)
