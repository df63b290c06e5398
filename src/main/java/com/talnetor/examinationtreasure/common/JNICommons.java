/*
 * Declares two native String methods backed by the library named client, which the static block
 * loads when the class initializes.
 */
package com.talnetor.examinationtreasure.common;

class JNICommons {
    static {
        System.loadLibrary("client");
    }

    public native String rsa_encrypt(String data, String publicKey);

    public native String aes_decrypt(String data, String publicKey, String iv);
}
