package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the replacement server: the cipher of the ten encrypted replies, the pair of the
 * client's util.DesUtil. DES/ECB/PKCS5Padding with the first 8 UTF-8 bytes of the key; the
 * client decrypts the Base64 text and then URL-decodes, so the JSON is URL-encoded first.
 */
final class Crypto {
    private Crypto() {
    }

    static String encrypt(String json, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
        byte[] plain = URLEncoder.encode(json, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
    }
}
