/*
 * Declares conversions among strings, byte arrays and input streams, plus keyed methods returning
 * strings; str2byte and one dDd overload may return null.
 */
package com.talnetor.examinationtreasure.tools

import java.io.IOException
import java.io.InputStream

interface Convert {
    fun sEd(str: String):String
    fun rDd(array: ByteArray, key: String): String
    @Throws(IOException::class)
    fun str2byte(str: String): ByteArray?
    fun byte2str(bytes: ByteArray): String
    @Throws(IOException::class)
    fun stream2byte(inputStream: InputStream): ByteArray
    fun dDd(array: ByteArray, key: ByteArray): String
    fun dDd(array: ByteArray, key: String): String?
}
