package com.velnevia.pic.edit.common

import java.security.MessageDigest

object PasswordHasher {
    /** SHA-256 of the UTF-8 text, as lower-case hex. */
    fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
