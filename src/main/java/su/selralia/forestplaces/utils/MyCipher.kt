package su.selralia.forestplaces.utils

import android.util.Base64
import java.io.IOException
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

object MyCipher {
	@Throws(IOException::class, NoSuchAlgorithmException::class)
	fun newKeyHex(): String {
		val keyGenerator = KeyGenerator.getInstance("AES")
		keyGenerator.init(128)
		val secretKey = keyGenerator.generateKey()
		return secretKey.encoded.toHex()
	}

	fun encryptToBase64(msg: String, keyHex: String): String? {
		if (keyHex == "") return null
		try {
			val byteKey = decodeHexString(keyHex)
			val  keySpec = SecretKeySpec(byteKey, "AES")
			val cipher = Cipher.getInstance("AES")
			cipher.init(Cipher.ENCRYPT_MODE, keySpec)
			val encryptedMessageByte = cipher.doFinal(msg.toByteArray())
			return Base64.encodeToString(encryptedMessageByte, Base64.DEFAULT)
		} catch (e: Exception) {
			Timber.e(e)
			return null
		}
	}
	
	fun decryptFromBase64(msg: String?, keyHex: String): String? {
		if (msg == null) return null
		try {
			val messageBytes = Base64.decode(msg, Base64.DEFAULT)
			val byteKey = decodeHexString(keyHex)
			val  keySpec = SecretKeySpec(byteKey, "AES")
			val cipher = Cipher.getInstance("AES")
			cipher.init(Cipher.DECRYPT_MODE, keySpec)
			val decryptedMessageBytes = cipher.doFinal(messageBytes)
			return String(decryptedMessageBytes)
		} catch (e: Exception) {
			Timber.e(e)
			return null
		}
	}
	
	/**
	 * Decode a hexadecimal string fully to a byte array. No limit on length.
	 *
	 * @param hexString the hexadecimal string to decode.
	 * @return the hexadecimal string decoded to a byte array.
	 */
	private fun decodeHexString(hexString: String): ByteArray {
		require(hexString.length % 2 != 1) { "Invalid hexadecimal String supplied." }
		val bytes = ByteArray(hexString.length / 2)
		var i = 0
		while (i < hexString.length) {
			bytes[i / 2] = hexToByte(hexString.substring(i, i + 2))
			i += 2
		}
		return bytes
	}
	/**
	 * Convert a two-character hex string to a byte.
	 *
	 * @param hexString the hex string to process.
	 * @return the byte equivalent of the two hex digits.
	 */
	private fun hexToByte(hexString: String): Byte {
		return ((toDigit(hexString[0]) shl 4) + toDigit(hexString[1])).toByte()
	}
	
	/**
	 * Convert a character to a hex digit.
	 *
	 * @param hexChar the character to convert to a digit.
	 * @return the char as a digit.
	 */
	private fun toDigit(hexChar: Char): Int {
		val digit = Character.digit(hexChar, 16)
		require(digit != -1) { "Invalid Hexadecimal Character: $hexChar" }
		return digit
	}
}
