/*
 * Encrypts and decrypts data with Triple DES in ECB mode with no cipher padding, using a key
 * passed as Base64 text. Each encrypt or decrypt call decodes the key into a DESedeKeySpec, turns
 * it into a SecretKey through a SecretKeyFactory, and initializes a new Cipher. That cipher then
 * runs over input that FormateData has zero-filled to a multiple of 8 bytes. The byte-array
 * methods return raw bytes, while the String encrypt returns Base64 text. The cipher methods never
 * read keyBase64; they take the key as an argument.
 */
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class TriDESHelper {
    /**
     * No padding is applied by the cipher, so every input to doFinal must already be a multiple of
     * the 8-byte block size, which FormateData ensures.
     */
    private static final String Algorithm = "DESede/ECB/NoPadding"; //加密算法,可用
    private static SecureRandom secureRandom = new SecureRandom();
    /**
     * The shared instance is returned by getInstance, but the constructor is public, so other
     * instances can still be made.
     */
    private static TriDESHelper instance = new TriDESHelper();
    /**
     * This field is only stored and returned through its getter and setter.
     */
    private String keyBase64 = null;

    public TriDESHelper() {
    }

    public String getKeyBase64() {
        return keyBase64;
    }

    public void setKeyBase64(String keyStr) {
        keyBase64 = keyStr;
    }

    public static TriDESHelper getInstance() {
        return instance;
    }

    /**
     * Returns true for both null and zero-length strings.
     */
    private static boolean checkEmpty(String data) {
        return StringUtils.isEmpty(data);

    }

    /*
     * 加密
     *
     * 1.由Base64密钥构造密钥规范
     *
     * 2.产生密钥
     *
     * 3.创建和初始化密码器
     *
     * 4.内容加密
     */
    public static byte[] encrypt(byte[] str, String key) {
        byte[] encyptedObject = null;
        DESedeKeySpec myDES = null;
        SecretKeyFactory keyFactory = null;
        SecretKey sk = null;
        System.out.println("checkEmpty : " + checkEmpty(key));
        // Null data or an empty key returns null before any cipher setup.
        if (str == null || checkEmpty(key))
            return null;
        try {
            // 解码Base64字符串
            System.out.println("encrypt private key code ");
            // The key string's UTF-8 bytes are Base64-decoded to raw key bytes, and DESedeKeySpec
            // needs at least 24 of them, so a 32-character Base64 key gives exactly 24.
            myDES = new DESedeKeySpec(Base64.decodeBase64(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(key)));
            System.out.println("DESedeKeySpec :  " + myDES);
            keyFactory = SecretKeyFactory.getInstance("DESede");
            System.out.println("SecretKeyFactory :  " + keyFactory);
            sk = keyFactory.generateSecret(myDES);
            System.out.println("SecretKey :  " + sk);
            Cipher cipher = javax.crypto.Cipher.getInstance(Algorithm);
            System.out.println("Cipher :  " + cipher);
            cipher.init(Cipher.ENCRYPT_MODE, sk, secureRandom);
            System.out.println("Cipher :  " + cipher);
            // The input is zero-filled first, so for example 13 bytes become 16 bytes of plaintext
            // and 16 bytes of ciphertext.
            encyptedObject = cipher.doFinal(FormateData(str));
            System.out.println("encyptedObject :  " + encyptedObject);
        } catch (Exception e) {
            // Any failure, such as a short or malformed key, is printed here and leaves the result
            // null.
            System.out.println("exception occurred! " + e.getMessage());
            e.printStackTrace();
        }
        return encyptedObject;
    }


    public static String encrypt(String str, String key) {
        String encyptedObject = null;
        DESedeKeySpec myDES = null;
        SecretKeyFactory keyFactory = null;
        SecretKey sk = null;
        // Unlike the byte overload, empty input returns an empty string rather than null.
        if (checkEmpty(str) || checkEmpty(key))
            return "";
        try {
            // 解码Base64字符串
            myDES = new DESedeKeySpec(Base64.decodeBase64(key.getBytes("UTF-8")));
            keyFactory = SecretKeyFactory.getInstance("DESede");
            sk = keyFactory.generateSecret(myDES);
            Cipher cipher = javax.crypto.Cipher.getInstance(Algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, sk, secureRandom);
            byte[] bytes = cipher.doFinal(FormateData(str));
            // The ciphertext is returned as Base64 text, but if an exception is thrown the result
            // stays null.
            encyptedObject = new String(Base64.encodeBase64(bytes), "UTF-8");

        } catch (Exception e) {
        }
        return encyptedObject;
    }

    /*
     * 解密
     *
     * 解密过程：
     *
     * 1.同加密1-3步
     *
     * 2.将加密内容解密
     */
    public static byte[] decrypt(byte[] byteBuff, String key) {
        byte[] decryptedObject = null;
        DESedeKeySpec myDES = null;
        SecretKeyFactory keyFactory = null;
        SecretKey sk = null;
        if (byteBuff == null || checkEmpty(key))
            return null;
        try {
            myDES = new DESedeKeySpec(Base64.decodeBase64(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(key)));
            keyFactory = SecretKeyFactory.getInstance("DESede");
            sk = keyFactory.generateSecret(myDES);
            Cipher cipher = javax.crypto.Cipher.getInstance(Algorithm);
            cipher.init(Cipher.DECRYPT_MODE, sk, secureRandom);
            // Ciphertext is also zero-filled, and zero bytes added during encryption are not
            // removed from the decrypted result.
            decryptedObject = cipher.doFinal(FormateData(byteBuff));
        } catch (Exception e) {
        }
        return decryptedObject;
    }

    // 以0补齐到8字节的整数倍
    public static byte[] FormateData(String data) {
        // For example, "hello" is 5 UTF-8 bytes, so 5 % 8 = 5 and 3 zero bytes are added for a
        // length of 8; a length of 0 or any multiple of 8 is returned unchanged.
        byte[] sourceBytes = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(data);
        int i = sourceBytes.length % 8;
        if (i != 0) {
            i = 8 - i;
            int paddedLength = sourceBytes.length + i;
            int len = 0;
            byte[] bytedata = new byte[paddedLength];
            for (; len < sourceBytes.length; ) {
                bytedata[len] = sourceBytes[len];
                len++;
            }

            for (int j = 0; j < i; ) {
                // New Java arrays already hold zeros, so this loop mainly advances len to the end.
                bytedata[len] = 0;
                j++;
                len++;
            }
            return bytedata;
        }
        return sourceBytes;
    }

    // 以0补齐到8字节的整数倍
    public static byte[] FormateData(byte[] data) {
        int i = data.length % 8;
        if (i != 0) {
            i = 8 - i;
            int paddedLength = data.length + i;
            int len = 0;
            byte[] bytedata = new byte[paddedLength];
            for (; len < data.length; ) {
                bytedata[len] = data[len];
                len++;
            }

            for (int j = 0; j < i; ) {
                bytedata[len] = 0;
                j++;
                len++;
            }
            return bytedata;
        }
        // When no fill is needed, the caller's own array is returned rather than a copy.
        return data;
    }

}
