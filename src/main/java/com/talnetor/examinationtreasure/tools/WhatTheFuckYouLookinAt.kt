/*
 * Implements Convert's hashing, Base64 and decryption helpers. Algorithm names, cipher
 * transformation and IV are read from string resources through MyApplication.appContext, so the
 * application context must already be set. Failures become ordinary return values instead of
 * exceptions: sEd returns "nil", and the decryptors return "nil" or "nil >> " followed by the
 * exception. A caller therefore cannot detect failure through null or a thrown error.
 * Util.analysis uses rDd to unwrap a symmetric key and then uses the String overload of dDd to
 * decrypt content with it.
 */
package com.talnetor.examinationtreasure.tools

import android.util.Base64
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class WhatTheFuckYouLookinAt : Convert {

    /**
     * Hashes the UTF-8 bytes and writes each digest byte as two uppercase hex digits, so byte 0x0A
     * becomes "0A". The result is twice as long as the digest.
     */
    override fun sEd(string: String): String {

        return try {
            val res = MyApplication.appContext.resources
            val digest: MessageDigest = MessageDigest.getInstance(res.getString(R.string.sh))
            digest.update(string.toByteArray(charset = Charsets.UTF_8))
            val sb = StringBuilder()
            for (aByte in digest.digest()) {
                sb.append(String.format("%02X", aByte))
            }
            sb.toString()
        } catch (e: Exception) {
            "nil"
        }
    }

    @Throws(IOException::class)
    override fun str2byte(string: String): ByteArray? {
        // Decodes with Base64.DEFAULT. Malformed input throws IllegalArgumentException, which the
        // dDd and rDd callers catch.
        return WeakReference(Base64.decode(string, Base64.DEFAULT)).get()
    }

    override fun byte2str(byte: ByteArray): String {
        // DEFAULT flags insert line breaks into long output, so the result is not a single-line
        // string.
        return Base64.encodeToString(byte, Base64.DEFAULT)
    }

    @Throws(IOException::class)
    override fun stream2byte(stream: InputStream): ByteArray {
        // Reads the whole stream into memory and Base64-decodes it, so the stream must carry
        // Base64 text. The stream is not closed here.
        return Base64.decode(stream.readBytes(), Base64.DEFAULT)
    }


    /**
     * Takes raw ciphertext bytes. Mode 2 is Cipher.DECRYPT_MODE, and the IV bytes come from the
     * resource in the platform default charset.
     */
    override fun dDd(key: ByteArray, info: ByteArray): String {

        return try {
            val res = MyApplication.appContext.resources
            val keySpec = SecretKeySpec(key, res.getString(R.string.de1))
            val encrypt = Cipher.getInstance(res.getString(R.string.de2))
            encrypt.init(2, keySpec, IvParameterSpec(res.getString(R.string.pd).toByteArray()))
            // 解密后按 UTF-8 转换成字符串
            String(encrypt.doFinal(info), Charset.forName(CHARSET))
        } catch (e: Exception) {
            "nil"
        }
    }

    /**
     * Takes Base64 ciphertext. Although the return type is nullable, failure yields "nil >> "
     * followed by the exception rather than null.
     */
    override fun dDd(key: ByteArray, content: String): String? {

        return try {

            val res = MyApplication.appContext.resources

            val keySpec = SecretKeySpec(key, res.getString(R.string.de1))
            val compress = Cipher.getInstance(res.getString(R.string.de2))

            compress.init(
                Cipher.DECRYPT_MODE,
                keySpec,
                IvParameterSpec(res.getString(R.string.pd).toByteArray())
            )

            // 对 Base64 密文解密后按 UTF-8 转换成字符串
            WeakReference(
                String(
                    compress.doFinal(str2byte(content)),
                    Charset.forName(CHARSET)
                )
            ).get()
        } catch (e: Exception) {
            "nil >> $e"
        }
    }

    /**
     * Builds the private key from PKCS#8 bytes. The decrypted bytes become a String in the
     * platform default charset, and Util.analysis then Base64-decodes that String into the
     * symmetric key.
     */
    override fun rDd(privateKey: ByteArray, content: String): String {


        return try {

            val res = MyApplication.appContext.resources

            val keySpec = PKCS8EncodedKeySpec(privateKey)
            val keyFactory = KeyFactory.getInstance(res.getString(R.string.rs1))
            val key = keyFactory.generatePrivate(keySpec)
            val cipher = Cipher.getInstance(res.getString(R.string.rs2))

            cipher.init(
                Cipher.DECRYPT_MODE,
                key
            )

            // 用私钥解密 Base64 解码后的内容
            String(cipher.doFinal(str2byte(content)))
        } catch (e: Exception) {
            "nil >> $e"
        }

    }

    companion object {
        /**
         * Charset used by both dDd overloads to turn decrypted bytes into text.
         */
        private const val CHARSET = "UTF-8"
    }
}
