/*
 * Wraps streams in Shadowsocks AEAD framing. The password is stretched once into a key of the
 * method's size. Each wrapped stream then makes its own Session from a salt, which the encrypting
 * side writes on its first write and the decrypting side reads before its first chunk.
 * Session.seal both encrypts and decrypts and steps its nonce after every call, so both ends must
 * handle lengths and payloads in the same order.
 */
package com.tikchat.westvpn.core.bg

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Shadowsocks AEAD streams: a random salt, then chunks of an encrypted 2-byte length and an
 * encrypted payload, each sealed under a subkey derived from the password's key and the salt.
 */
class Aead(method: String, password: String) {
    private companion object {
        const val TAG_SIZE = 16
        /**
         * Largest payload per chunk, 16383 bytes. The decoder masks off the length's top two bits
         * to match.
         */
        const val MAX_CHUNK = 0x3fff
    }

    private val chacha = method == "chacha20-ietf-poly1305"
    private val keySize = when (method) {
        "aes-128-gcm" -> 16
        "aes-256-gcm", "chacha20-ietf-poly1305" -> 32
        else -> throw IllegalArgumentException("unknown method $method")
    }
    private val key = bytesToKey(password.toByteArray(), keySize)

    fun encrypt(output: OutputStream): OutputStream = object : OutputStream() {
        private var session: Session? = null

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            // The salt is as long as the key and is sent only once, ahead of the first chunk of
            // the stream.
            val session = session ?: ByteArray(keySize).let { salt ->
                SecureRandom().nextBytes(salt)
                output.write(salt)
                Session(salt).also { session = it }
            }
            var position = off
            while (position < off + len) {
                // Example: a 40000-byte write becomes chunks of 16383, 16383 and 7234 bytes, each
                // preceded by its own sealed 2-byte length.
                val size = minOf(MAX_CHUNK, off + len - position)
                output.write(session.seal(Cipher.ENCRYPT_MODE, byteArrayOf((size shr 8).toByte(), size.toByte())))
                output.write(session.seal(Cipher.ENCRYPT_MODE, b.copyOfRange(position, position + size)))
                position += size
            }
            output.flush()
        }

        override fun close() = output.close()
    }

    fun decrypt(input: InputStream): InputStream = object : InputStream() {
        private var session: Session? = null
        private var chunk = ByteArray(0)
        private var position = 0

        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (position == chunk.size) {
                val session = session ?: Session(input.readExactly(keySize) ?: return -1).also { session = it }
                // A clean end of stream at a chunk boundary returns -1, while a payload cut short
                // throws EOFException.
                val length = session.seal(Cipher.DECRYPT_MODE, input.readExactly(2 + TAG_SIZE) ?: return -1)
                // Example: decrypted length bytes 0x12, 0x34 give (0x12 shl 8) or 0x34 = 4660
                // payload bytes.
                val size = (length[0].toInt() and 0x3f shl 8) or (length[1].toInt() and 0xff)
                chunk = session.seal(Cipher.DECRYPT_MODE, input.readExactly(size + TAG_SIZE) ?: throw EOFException())
                position = 0
            }
            val n = minOf(len, chunk.size - position)
            System.arraycopy(chunk, position, b, off, n)
            position += n
            return n
        }

        override fun close() = input.close()
    }

    /** One direction of a connection: its subkey and the little-endian nonce counter. */
    private inner class Session(salt: ByteArray) {
        private val subkey = SecretKeySpec(hkdfSha1(salt, "ss-subkey".toByteArray()), if (chacha) "ChaCha20" else "AES")
        private val cipher = Cipher.getInstance(if (chacha) "ChaCha20-Poly1305" else "AES/GCM/NoPadding")
        private val nonce = ByteArray(12)

        fun seal(mode: Int, data: ByteArray): ByteArray {
            // The cipher is initialised again for every seal because each call uses the next
            // nonce. A 128-bit GCM tag matches TAG_SIZE.
            cipher.init(mode, subkey, if (chacha) IvParameterSpec(nonce) else GCMParameterSpec(TAG_SIZE * 8, nonce))
            val result = cipher.doFinal(data)
            // Increments the nonce as a little-endian number: a byte carries into the next only
            // when it wraps to zero, so ff 00 becomes 00 01.
            for (i in nonce.indices) if (++nonce[i] != 0.toByte()) break
            return result
        }
    }

    /** OpenSSL's EVP_BytesToKey with MD5, as Shadowsocks makes the key from the password. */
    private fun bytesToKey(password: ByteArray, size: Int): ByteArray {
        val md5 = MessageDigest.getInstance("MD5")
        var key = ByteArray(0)
        var last = ByteArray(0)
        while (key.size < size) {
            // Each MD5 block hashes the previous block followed by the password, so a 32-byte key
            // takes two blocks.
            last = md5.digest(last + password)
            key += last
        }
        return key.copyOf(size)
    }

    /** HKDF with SHA-1 (RFC 5869) from the key, to the key's size. */
    private fun hkdfSha1(salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(salt, "HmacSHA1"))
        mac.init(SecretKeySpec(mac.doFinal(key), "HmacSHA1"))
        var okm = ByteArray(0)
        var block = ByteArray(0)
        var counter = 1
        while (okm.size < keySize) {
            // Each block is HMAC of the previous block, info and a counter starting at 1. Two
            // 20-byte blocks cover a 32-byte subkey.
            block = mac.doFinal(block + info + counter++.toByte())
            okm += block
        }
        return okm.copyOf(keySize)
    }
}
