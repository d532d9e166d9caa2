/*
 * Builds the encrypted handshake and payload bytes for chat and file connections. AES keys and IVs
 * come from SecureRandom, from the two static byte arrays, or deterministically from three numeric
 * seeds. An AES key and IV can be sealed with an RSA public key into a _NET_AESKEY packet, and
 * payloads are AES/CBC/PKCS7-encrypted and framed with a 4-byte length prefix in a Netty buffer.
 * The class keeps no state beyond those static arrays. Most failure paths print the stack trace
 * and return null instead of throwing, so callers must check results.
 */
package com.valmelia.messagepod_display_android.util;

import com.valmelia.messagepod_display_android.io.tcp.chat.packet.ChatPacket;
import com.valmelia.messagepod_display_android.io.tcp.file.handler.packet.FilePacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChatCipherUtil {
    /**
     * Selects which packet class supplies the _NET_AESKEY header in makePacket_NET_AESKEY.
     */
    public final static int TYPE_CHAT = 0;
    public final static int TYPE_FILE = 1;

    /**
     * Backs makeTempKey; its 32-byte length makes that key an AES-256 key.
     */
    private static byte[] temp_key_bin = new byte[32];

    /**
     * Backs makeTempIV; 16 bytes, the AES block size that CBC requires of an IV.
     */
    private static byte[] temp_iv_bin = new byte[]{0x1e, (byte) 0x96, 0x27, (byte) 0x84, 0x0f, (byte) 0xc8, (byte) 0xcf, (byte) 0x82,
            (byte) 0xe8, (byte) 0xbc, (byte) 0x87, (byte) 0xf6, 0x31, 0x30, (byte) 0xa9, (byte) 0x92};


    /**
     * A type other than TYPE_CHAT or TYPE_FILE leaves the header at 0; the ChatPacket builder is
     * used for both types, and only the header value differs.
     */
    public static byte[] makePacket_NET_AESKEY(PublicKey publicKey, SecretKeySpec sk, IvParameterSpec iv, int type) {
        // If RSA encryption fails this is null, and it is passed on to putData as is.
        byte[] crypto = encrypt_RSA(publicKey, sk, iv);
        int header = 0;

        switch (type) {
            case TYPE_CHAT:
                header = ChatPacket._NET_AESKEY;
                break;
            case TYPE_FILE:
                header = FilePacket._NET_AESKEY;
                break;
        }
        ChatPacket packet = new ChatPacket.Builder().putHeader(header).putData(crypto).build();
        return packet.getBinaryData();
    }

    /**
     * Frames the result as a 4-byte big-endian ciphertext length followed by the ciphertext; e.g.
     * 5 bytes of content pad to one 16-byte block, giving a 20-byte buffer whose first int is 16.
     */
    public static ByteBuf wrapByAES256(SecretKeySpec sk, IvParameterSpec iv, byte[] content) {
        byte[] cipherText = encrypt_AES256_CBC(sk, iv, content);
        ByteBuf contentBuf = Unpooled.buffer(cipherText.length + 4);
        contentBuf.writeInt(cipherText.length);
        contentBuf.writeBytes(cipherText);
        return contentBuf;
    }

    /**
     * The UUID bytes use the platform default charset.
     */
    public static byte[] makePacket_NET_AUTH(String uuid) {
        ChatPacket packet = new ChatPacket.Builder().putHeader(ChatPacket._NET_AUTH).putData(uuid.getBytes()).putNull().build();
        return packet.getBinaryData();
    }


    /**
     * Encrypts the raw key bytes followed by the IV bytes as one RSA block, so the plaintext
     * splits at the key length; a 32-byte key and 16-byte IV give 48 bytes, which must fit the
     * PKCS#1 limit of modulus size minus 11 bytes.
     */
    public static byte[] encrypt_RSA(PublicKey publicKey, SecretKey sk, IvParameterSpec iv) {
        byte[] crypto = null;
        // buf.array() below is the whole backing array, and it is exactly filled because the
        // capacity is the sum of both lengths.
        ByteBuffer buf = ByteBuffer.allocate(sk.getEncoded().length + iv.getIV().length);
        buf.put(sk.getEncoded());
        buf.put(iv.getIV());

        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, publicKey);
            crypto = c.doFinal(buf.array());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // Null when any listed exception was caught.
        return crypto;
    }

    /**
     * Each call wraps the same static array, so every temp key carries identical bytes.
     */
    public static SecretKeySpec makeTempKey() {
        return new SecretKeySpec(temp_key_bin, "AES");
    }

    public static IvParameterSpec makeTempIV() {
        return new IvParameterSpec(temp_iv_bin);
    }

    /**
     * Hashes 32 SecureRandom bytes with SHA-256, giving a 32-byte AES-256 key; returns null only
     * if SHA-256 is unavailable.
     */
    public static SecretKeySpec makeRandomKey() {
        SecretKeySpec sk = null;
        try {
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(seed);
            sk = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sk;
    }

    /**
     * Sizes the IV from the AES cipher's block size, 16 bytes, and fills it from SecureRandom;
     * returns null if the cipher cannot be created.
     */
    public static IvParameterSpec makeRandomIV() {
        IvParameterSpec iv = null;
        try {
            int blockSize = Cipher.getInstance("AES/CBC/PKCS7Padding").getBlockSize();
            byte[] iv_random = new byte[blockSize];

            new SecureRandom().nextBytes(iv_random);
            iv = new IvParameterSpec(iv_random);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return iv;
    }

    // Derives a 32-byte AES key deterministically from the given seeds
    public static SecretKeySpec makeSecretKey(int seedA, long seedB, int seedC) {
        // Equal seeds always give the same 32 bytes: bytes 0-3 come from partA, 4-7 from partB,
        // 8-11 from partC, and 12-31 from products of combined parts with seedB.
        long partA = seedB * seedB + (seedC + seedA);
        // Addition binds tighter than |, so this is (seedC * seedC + partA) | 0x1234.
        long partB = seedC * seedC + partA | 0x1234;
        long partC = seedA * seedA + partB;

        byte[] SK = new byte[32];

        int countA = 0;
        while (countA < 4) {
            // OR with 0x1111, then shift left; with partA starting at 0 the values are 0x2222,
            // 0x6666, 0xEEEE and 0x1FFFE, storing bytes 0x22, 0x66, 0xEE and 0xFE.
            partA = (partA | 0x1111) << 1;
            SK[countA++] = (byte) (partA & 0xff);
        }

        while (countA < 8) {
            // Unsigned shift, so each byte is partB's next window one bit lower; e.g. partB 0x1234
            // gives 0x1A, 0x8D, 0x46, 0x23.
            partB = partB >>> 1;
            SK[countA++] = (byte) (partB & 0xff);
        }

        while (countA < 12) {
            partC = partC >>> 1;
            SK[countA++] = (byte) (partC & 0xff);
        }

        // From here every value is multiplied by seedB, so a seedB of 0 leaves bytes 12 to 31 at
        // zero; long multiplication wraps silently on overflow.
        long tmpWA = (partA & partC) * seedB;
        while (countA < 16) {
            tmpWA = tmpWA >>> 1;
            // 0x3F2 & 0xff is 0xF2, so only bits 1, 4, 5, 6 and 7 of these four bytes can be set.
            SK[countA++] = (byte) (0x3F2 & tmpWA & 0xff);
        }

        tmpWA = (partB & partC) * seedB;
        while (countA < 20) {
            tmpWA = tmpWA >>> 1;
            SK[countA++] = (byte) (tmpWA & 0xff);
        }

        // partBC feeds both the next group, bytes 20-23, and the one after, bytes 24-27.
        long partBC = partC | partB;
        tmpWA = (partBC & partA) * seedB;
        while (countA < 24) {
            tmpWA = tmpWA >>> 1;
            SK[countA++] = (byte) (tmpWA & 0xff);
        }

        tmpWA = partBC * seedB;
        while (countA < 28) {
            tmpWA = tmpWA >>> 1;
            SK[countA++] = (byte) (tmpWA & 0xff);
        }

        tmpWA = (partA & partB) * seedB;
        while (countA < 32) {
            tmpWA = tmpWA >>> 1;
            SK[countA++] = (byte) (tmpWA & 0xff);
        }

        return new SecretKeySpec(SK, "AES");
    }


    // Derives a 16-byte IV deterministically from the given seeds
    public static IvParameterSpec makeSecretIV(int seedA, long seedB, int seedC) {
        // seedB is long, so this product is computed in long; bytes 0-11 below follow the same
        // OR-shift and shift patterns as makeSecretKey.
        long mixed = seedC * seedB;
        long seedLong = seedA;
        long partA = seedB + seedLong + mixed;
        // Parsed as (mixed + partA) | 0x1234.
        long partB = mixed + partA | 0x1234;
        long partC = seedLong * seedB + partB;

        byte[] IV = new byte[16];

        int countA = 0;
        while (countA < 4) {
            partA = (partA | 0x1111) << 1;
            IV[countA++] = (byte) (partA & 0xff);
        }

        while (countA < 8) {
            partB = partB >>> 1;
            IV[countA++] = (byte) (partB & 0xff);
        }

        while (countA < 12) {
            partC = partC >>> 1;
            IV[countA++] = (byte) (partC & 0xff);
        }

        long tmp = (partC & partA) * seedB;
        while (countA < 16) {
            tmp = tmp >>> 1;
            // Masks to 0xF2 as in makeSecretKey's bytes 12-15; a seedB of 0 leaves these four
            // bytes zero.
            IV[countA++] = (byte) (0x3F2 & tmp & 0xff);
        }

        return new IvParameterSpec(IV);
    }


    /**
     * Any failure, such as a wrong key length or IV, is rethrown unchecked rather than returned as
     * null. The key length sets the AES variant, so a 16-byte key runs AES-128.
     */
    public static byte[] encrypt_AES256_CBC(SecretKeySpec sk, IvParameterSpec iv, byte[] msg) {
        byte[] encryption = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, iv);
            encryption = cipher.doFinal(msg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return encryption;
    }

    /**
     * Callers must check for null: a wrong key or IV, or altered ciphertext, usually surfaces here
     * as a BadPaddingException and yields null.
     */
    public static byte[] decrypt_AES256_CBC(Key sk, IvParameterSpec iv, byte[] code) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk, iv);
            return cipher.doFinal(code);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

}
