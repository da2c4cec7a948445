/*
 * Wraps AES in two families of helpers, alongside MD5 hashing and random strings. The password
 * path derives a key with PBEKeySpec from a password and a salt kept in an internal file, encrypts
 * with AES/CBC/PKCS5Padding and returns lowercase hex, and decryption reverses the hex and cipher
 * steps with the same derived key. The raw-key path, encryptAes and decryptAes, uses the caller's
 * key bytes with AES/CBC/PKCS7Padding and the shared IV field. Failures in the password path end
 * as an empty string rather than an exception, while the MD5 helpers return null on error.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cydedex.n.preference.CommonPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密。
 */
public class CryptoUtil {

    /**
     * Indexed by a 4-bit value to turn one nibble into its lowercase hex digit.
     */
    static final char[] HEX_DIGITS = { 
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    /**
     * Number of random bytes in a freshly generated salt, before it is turned into a String and
     * stored.
     */
    private final static long SALT_SIZE_IN_BYTES = 32;

    private final static String CIPHER_DERIVE_PASSWORD = "YOUR_AES_PASSWORD";
    private final static String CIPHER_CONTENT_ALGORITHM = "AES/CBC/PKCS5Padding";
    private final static String CIPHER_CONTENT_ALGORITHM_2 = "AES/CBC/PKCS7Padding";
    private final static String CIPHER_PASSWORD_DERIVE_ALGORITHM = "";
    private final static String CIPHER_ALGORITHM = "AES";

    /**
     * Every key derivation reads this file, so replacing or deleting it changes the derived key
     * and earlier ciphertext no longer decrypts.
     */
    private final static String CIPHER_SALT_FILE_NAME = "aes_salt_on_disk";
    /**
     * Iteration count and key length in bits passed to PBEKeySpec; changing either changes every
     * derived key.
     */
    private final static int CIPHER_DERIVE_ITERATIONS = 1000;
    private final static int CIPHER_DERIVE_MIN_LENGTH = 256;

    /** AES加密解密的IV */
    private static byte[] IV = new byte[] {};
    
    /**
     * 使用AES算法加密字符串并返回加密后的内容。
     * 
     * @param str
     *            需要加密的内容。
     * @return 返回加密后的密文，加密失败返回空字符串。
     */
    public static String encryptString(String str) {
        // Empty or null input returns an empty string at once, so no salt file is read or created.
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        return encryptWithPassword(CIPHER_DERIVE_PASSWORD, str);
    }

    /**
     * 使用AES算法解密密文字符串并返回解密后的内容。
     * 
     * @param str
     *            需要解密的密文。
     * @return 返回解密后的内容，解密失败返回空字符串。
     */
    public static String decryptString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        return decryptWithPassword(CIPHER_DERIVE_PASSWORD, str);
    }

    @SuppressLint("TrulyRandom")
    private static byte[] deriveKey(char[] passwordChars) {
        // The salt is generated once and then reused, which keeps later derivations with the same
        // password producing the same key.
        String salt = CacheFileUtils.readInternalFile(CIPHER_SALT_FILE_NAME);
        if (TextUtils.isEmpty(salt)) {
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[(int)SALT_SIZE_IN_BYTES];
            random.nextBytes(bytes);
            salt = new String(bytes);

            CacheFileUtils.writeInternalFile(CIPHER_SALT_FILE_NAME, salt, false);
        }
        byte[] saltBytes = salt.getBytes();

        PBEKeySpec spec = new PBEKeySpec(passwordChars, saltBytes, CIPHER_DERIVE_ITERATIONS, CIPHER_DERIVE_MIN_LENGTH);

        SecretKeyFactory factory;
        try {
            // Both failure paths below return null, which the cipher helpers then turn into a
            // failed result.
            factory = SecretKeyFactory.getInstance(CIPHER_PASSWORD_DERIVE_ALGORITHM);
            byte[] keyBytes;
            try {
                keyBytes = factory.generateSecret(spec).getEncoded();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                keyBytes = null;
            }

            return keyBytes;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null input returns null instead of throwing, so a failed earlier step passes through.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            return toHex(bytes, bytes.length);
        }

        return null;
    }

    private static byte[] hexToBytes(String hex) {
        // Reads two characters per byte, e.g. "ff" gives 255 whose byteValue is -1; an odd
        // trailing character is ignored, and a non-hex pair throws NumberFormatException to the
        // caller.
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            String hexStr = hex.substring(i * 2, i * 2 + 2);
            bytes[i] = Integer.valueOf(hexStr, 16).byteValue();
        }
        
        return bytes;
    }
    
    private static String toHex(byte[] buffer, int length) {
        // Two output characters per input byte; only the first length bytes are read, so length
        // must not exceed buffer.length.
        char[] buf = new char[length * 2]; 
        int index = 0; 
        
        for (int i = 0; i < length; ++i) {
            byte ch = buffer[i];
            // The byte is sign-extended to int, so the high nibble is masked after the unsigned
            // shift: 0xA3 (-93) gives 'a' here and '3' on the next line.
            buf[index++] = HEX_DIGITS[(ch >>> 4) & 0x0F];
            buf[index++] = HEX_DIGITS[ch & 0x0F];
        }

        String s = new String(buf);

        return s;
    }

    private static byte[] encryptWithKey(byte[] keyBytes, byte[] passwordBytes) {
        byte[] encryptedBytes;
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, CIPHER_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_CONTENT_ALGORITHM);
            // decryptWithKey builds its IV the same way, a new block-sized array, which is what
            // lets the two round-trip.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            encryptedBytes = cipher.doFinal(passwordBytes);
        } catch (Exception e) {
            e.printStackTrace();
            encryptedBytes = null;
        }

        return encryptedBytes;
    }

    /**
     * 使用AES加密底层方法(指定加密后的秘钥，可随时解密)。
     * 
     * @param aesKey
     *            加密以及解密使用的密码。
     * @param str
     *            需要加密的内容。
     * @return 返回加密后的密文，加密失败返回空字符串。
     */
    public static String encryptWithPassword(String aesKey, String str) {
        // The key is derived again on every call, so each call reads the salt file; str is encoded
        // with the platform default charset.
        byte[] keyBytes = deriveKey(aesKey.toCharArray());
        byte[] encryptedBytes = encryptWithKey(keyBytes, str.getBytes());

        String encryptedString;
        // A null cipher result becomes an empty string, matching the result for empty input.
        if (encryptedBytes == null) {
            encryptedString = "";
        } else {
            encryptedString = bytesToHex(encryptedBytes);
        }

        return encryptedString;
    }

    private static byte[] decryptWithKey(byte[] keyBytes, byte[] passwordBytes) {
        byte[] output = null;
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, CIPHER_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_CONTENT_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            output = cipher.doFinal(passwordBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * 使用AES解密底层方法(指定加密时的秘钥)。
     * 
     * @param password
     *            加密以及解密使用的密码。
     * @param encrypted
     *            需要解密的十六进制密文。
     * @return 返回解密后的内容，解密失败返回空字符串。
     */
    public static String decryptWithPassword(String password, String encrypted) {
        byte[] keyBytes = deriveKey(password.toCharArray());
        // hexToBytes runs outside any catch here, so malformed hex throws instead of returning an
        // empty string.
        byte[] bytes = decryptWithKey(keyBytes, hexToBytes(encrypted));

        String decryptedString;
        if (bytes == null) {
            decryptedString = "";
        } else {
            // Decoded with the platform default charset, the same one encryptWithPassword used to
            // encode.
            decryptedString = new String(bytes);
        }

        return decryptedString;
    }

    /**
     * MD5算法加密。
     * 
     * @param str
     *            需要加密的内容。
     * @return 返回加密后的内容。
     */
    public static String md5(String str) {
        // When this preference is set, the input is returned unhashed, so callers get the plain
        // text instead of a 32-character hex digest.
        if (CommonPrefs.getBoolean("key_is_close_md5", false)) {
            return str;
        }

        String s = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] bytes = messageDigest.digest();
            // An MD5 digest is 16 bytes, giving 32 hex characters; any exception leaves s null.
            s = toHex(bytes, 16);
        } catch (Exception e) {
        }

        return s;
    }

    public static String fileMd5(String path) {
        MessageDigest messageDigest = null;
        FileInputStream is = null;
        File file = new File(path);
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            // Streams the file in 2048-byte chunks so it is never held in memory whole; any error,
            // such as a missing file, yields null, and the stream is closed in finally.
            byte[] buffer = new byte[2048];
            int length = -1;
            while ((length = is.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, length);
            }
            return toHex(messageDigest.digest(), 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 产生随机的字符串。
     * 
     * @param length
     *            字符串长度。
     * @param type
     *            字符串类型：0-纯数字字符串，2-大写字母数字字符串，其他-大小写字母数字字符串
     * @return 返回产生的字符串。
     */
    public static String randomString(int length, int type) {
        StringBuffer stringBuffer = new StringBuffer();
        String water = "";
        // Type 0 draws from digits, 2 from digits and uppercase letters, and any other value from
        // digits and both cases.
        if (type == 0) {
            water = "0123456789";
        }else if (type == 2) {
            water = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        } else {
            // 26个小写字母+26个大写字母+10个数字
            water = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        }
        Random random = new Random();

        // The absolute value is used, so -5 yields five characters; Integer.MIN_VALUE stays
        // negative under Math.abs and yields an empty string.
        for (int i = 0; i < Math.abs(length); i++) {
            stringBuffer.append(water.charAt(random.nextInt(water.length())));
        }

        return stringBuffer.toString();
    }

    /**
     * 字符串AES加密算法--解密
     * @param byt
     * @param key
     * @return
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decryptAes(byte[] byt, byte[] key) throws InvalidAlgorithmParameterException, 
    InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, 
    NoSuchPaddingException {
    	// Unlike the password path, this method lets every cipher exception reach the caller, and
    	// it decodes the result as UTF-8.
    	SecretKeySpec sku = new SecretKeySpec(key, CIPHER_ALGORITHM);
    	Cipher cipher = Cipher.getInstance(CIPHER_CONTENT_ALGORITHM_2);
    	cipher.init(Cipher.DECRYPT_MODE, sku, new IvParameterSpec(IV));
    	return new String(cipher.doFinal(byt), Charset.forName("UTF8"));
    }

    /**
     * 字符串AES加密算法--加密
     * @param byt
     * @param key
     * @return
     */
    public static byte[] encryptAes(byte[] byt, byte[] key) {
        try {
    		SecretKeySpec sksSpec = new SecretKeySpec(key, CIPHER_ALGORITHM);
    		Cipher cipher = Cipher.getInstance(CIPHER_CONTENT_ALGORITHM_2);
    		// Uses the same IV field as decryptAes and returns null on any failure instead of
    		// throwing.
    		cipher.init(Cipher.ENCRYPT_MODE, sksSpec, new IvParameterSpec(IV));
    		return cipher.doFinal(byt);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return null;
    }
}
