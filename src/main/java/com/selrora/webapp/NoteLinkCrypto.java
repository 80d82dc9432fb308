/*
 * Decrypts a versioned note-link token into text. The string after "v1." is unpadded URL-safe
 * Base64 of a 12-byte GCM nonce followed by the ciphertext and a 16-byte tag, bound to a fixed
 * associated-data label. Every parse, size, authentication or UTF-8 failure is rethrown as one
 * IllegalArgumentException with a user-facing message.
 */
package com.selrora.webapp;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class NoteLinkCrypto {
    private static final String KEY = "4a5c5081938264e14bc8f043e8cd2b03a836ef8546f45f3fa9135ee106502731";

    static String decrypt(String value) {
        try {
            // The length cap follows from the byte cap below: 131,100 bytes encode to 174,800
            // unpadded Base64 characters, plus the 3-character "v1." prefix gives 174,803.
            if (value == null || value.length() > 174_803 || !value.matches("v1\\.[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
            String body = value.substring(3);
            byte[] encrypted = Base64.decode(body, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // 29 bytes is the smallest input that holds the 12-byte nonce, the 16-byte tag and at
            // least one ciphertext byte. Re-encoding and comparing rejects non-canonical Base64
            // that would decode to the same bytes.
            if (encrypted.length < 29 || encrypted.length > 131_100 || !Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(body)) throw new IllegalArgumentException();
            byte[] rawKey = new byte[32];
            // Each pair of hex digits in KEY becomes one byte, giving a 32-byte AES-256 key.
            for (int i = 0; i < rawKey.length; i += 1) rawKey[i] = (byte) Integer.parseInt(KEY.substring(i * 2, i * 2 + 2), 16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, "AES"), new GCMParameterSpec(128, encrypted, 0, 12));
            // The label must match the one used when encrypting, or tag verification fails.
            cipher.updateAAD("selrora-memo-link:v1".getBytes(StandardCharsets.UTF_8));
            // doFinal checks the tag and throws on any mismatch, so tampered or wrongly keyed
            // input never yields plaintext.
            byte[] plain = cipher.doFinal(Arrays.copyOfRange(encrypted, 12, encrypted.length));
            // REPORT makes invalid UTF-8 throw instead of being replaced with substitute
            // characters.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain))
                .toString();
        } catch (Exception exception) {
            throw new IllegalArgumentException("암호화된 메모 링크를 읽지 못했어요. 링크와 앱 버전을 확인해 주세요.");
        }
    }
}
