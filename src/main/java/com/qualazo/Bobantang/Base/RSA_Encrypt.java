/*
 * Encrypts a string for the server with an RSA public key kept in the class as Base64 X.509 text.
 */
package com.qualazo.Bobantang.Base;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA_Encrypt {

    //服务器公钥(X.509, Base64)
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDD4o13QPbaKgL14k3cLvVVcQmghTD9tPkNA0eEz/paYp8f5UFxGdzZKVjDCPAyORcca4y9/qNwrqS4Prgl4DYPfIuor7FTLtOYRsD3rqXcj2VD2UumrUraAvYfnAQ0boPyMcyqneWQmJ3cebKe0u067yxdrFonbRML7xJB/y0wjwIDAQAB";

    //用公钥加密, 返回Base64字符串
    public static String encrypt(String plain) throws Exception {
        // The key is decoded and parsed again on every call; nothing is cached.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Text is encrypted as UTF-8 bytes in one PKCS#1 block, so input longer than the key size
        // minus 11 bytes makes doFinal throw. NO_WRAP keeps the output on one line.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
