/*
 * Generates a 1024-bit RSA key pair and exposes its modulus and exponents as public fields, so a
 * caller can send the public half and later pass the private exponent and modulus back as decimal
 * text. decrypt rebuilds the private key from that text on every call and never uses the generated
 * pair directly.
 */
package com.rennetix.lib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

/**
 * A fresh RSA key pair for the handshake, and decryption (PKCS#1 v1.5) of the Base64 text the
 * gateway encrypts under its public half.
 */
public class RsaCipher {

    /**
     * These fields are public and mutable, and decrypt reads none of them, only the text it is
     * given.
     */
    public BigInteger modulus;
    public BigInteger publicExponent;
    public BigInteger privateExponent;

    private RsaCipher(KeyPair pair) {
        modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
        publicExponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
        privateExponent = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent();
    }

    /**
     * Each call makes a new pair, so text encrypted under an earlier instance's public half needs
     * that instance's private exponent.
     */
    public static RsaCipher getInstance() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return new RsaCipher(generator.generateKeyPair());
    }

    /**
     * Decrypts with the private exponent and modulus given as decimal text, or gives null when the
     * text does not decrypt. The two key parts are the caller's own and take no part in the arithmetic.
     */
    public String decrypt(String cipherText, String keyPartOne, String keyPartTwo,
                          String privateExponentText, String modulusText)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Parsed before the try, so text that is not a decimal integer throws
        // NumberFormatException instead of giving null.
        RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(modulusText), new BigInteger(privateExponentText));
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(spec));
            return new String(cipher.doFinal(Base64Codec.decode(cipherText)), StandardCharsets.UTF_8);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }
}
