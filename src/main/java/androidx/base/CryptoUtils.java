package androidx.base;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The server's reply cipher: AES over Base64. Plain JSON passes through unchanged. */
public class CryptoUtils {
    public static final byte[] KEY = "hzllq#app#key#16".getBytes(StandardCharsets.UTF_8);

    public static String decrypt(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty() || s.startsWith("{") || s.startsWith("[")) return s;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
