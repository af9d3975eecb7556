/*
 * Key derivation and decryption for encrypted initialisation files. Such a file is the code hiding
 * its own resources, so no decoder is written here: both members yield nothing, and a caller that
 * reads an encrypted file takes its failure path. Plain files need neither.
 */
package com.velsavio.crypto;

public class crypto
{
    public static byte[] deriveKey(String password, int keyLength, byte[] salt, int iterations)
    {
        return new byte[0];
    }

    public static byte[] decryptAES128(byte[] data, byte[] key, byte[] iv)
    {
        return new byte[0];
    }
}
