/*
 * Checks that RSAUtil.encrypt output, after Base64 decoding, decrypts back to the original text
 * with the matching private key under the same cipher transformation.
 */
package com.dalderel.console.buildgraph;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

public class RSAUtilTest {

  @Test
  public void encryptedTextDecryptsWithThePrivateKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // A 1024-bit key gives 128-byte ciphertext.
    generator.initialize(1024);
    KeyPair pair = generator.generateKeyPair();
    String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

    // Mixes two CJK characters of 3 UTF-8 bytes each with 4 ASCII bytes, 10 bytes in all, so a
    // wrong character set in encrypt would break the round trip.
    String encrypted = RSAUtil.encrypt("密码pass", publicKey);

    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
    assertEquals("密码pass", new String(plain, StandardCharsets.UTF_8));
  }
}
