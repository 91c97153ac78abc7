/*
 * Encrypts a text under an RSA public key given as Base64 X.509 bytes and returns Base64
 * ciphertext, keeping no state between calls.
 */
package com.dalderel.console.buildgraph;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encryption of the login password with the back end's public key.
 */
public class RSAUtil {

  /**
   * Encrypts the text's UTF-8 bytes with RSA/ECB/PKCS1Padding under the Base64 X.509 public key
   * and returns the ciphertext in Base64.
   */
  public static String encrypt(String text, String publicKey) throws Exception {
    PublicKey key = KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    // PKCS#1 v1.5 padding caps the plaintext at the key's byte length minus 11, so 117 UTF-8 bytes
    // for a 1024-bit key; longer text makes doFinal throw.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // The padding is random, so the same text gives different ciphertext on each call; its length
    // equals the key size, 128 bytes or 172 Base64 characters for 1024 bits.
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }
}
