/*
 * Hex helpers: decodeHex turns digit pairs into bytes, so "ff" gives -1, and toHex writes
 * lowercase pairs back.
 */
@file:JvmName("MyCipherKt")

package su.selralia.forestplaces.utils

import java.io.IOException

fun String.decodeHex(): ByteArray {
	check(length % 2 == 0) { "String must have an even length" }
	return chunked(2)
		.map { it.toInt(16).toByte() }
		.toByteArray()
}

@Throws(IOException::class)
fun ByteArray.toHex(): String =
	joinToString("") { "%02x".format(it) }
