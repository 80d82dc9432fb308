/*
 * Turns note-sharing deep links into ACTION_SEND text intents, each paired with a SHA-256 key.
 * parse() accepts ACTION_VIEW intents for the app's share scheme or the memo web host. It then
 * takes either one encrypted payload, decrypted through NoteLinkCrypto, or plain text and request
 * parameters from the query and fragment. Unrelated links return null, while recognised but
 * malformed links throw IllegalArgumentException with a user-facing message. outgoing() checks an
 * outgoing-link URI whose url parameter must itself parse as a share link, and share() returns
 * just the intent.
 */
package com.selrora.webapp;

import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class NoteDeepLinks {
    /**
     * Compared against the UTF-8 byte length of plain text: 131,072 bytes.
     */
    static final int TEXT_LIMIT = 128 * 1024;

    static final class Delivery {
        final Intent intent;
        final String key;

        /**
         * The key is hex SHA-256 over a versioned source string. Plain links hash the prefix, the
         * request ID (empty if absent) and the text on separate lines; encrypted links hash only
         * the ciphertext. The same payload therefore always yields the same 64-character key.
         */
        Delivery(String text, String requestId, String encrypted) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
            try {
                String source = encrypted == null
                        ? "notepad-link-v1\n"
                        + (requestId == null ? "" : requestId)
                        + "\n" + text
                        : "notepad-encrypted-link-v1\n" + encrypted;
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                        source.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                key = hex.toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this cannot occur in practice.
                throw new AssertionError(e);
            }
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot occur in practice.
            throw new AssertionError(e);
        }
    }

    static boolean isOutgoing(Uri uri) {
        return uri != null && "sample-notepad".equals(uri.getScheme())
                && "outgoing".equals(uri.getHost());
    }

    static String outgoing(Uri uri) {
        try {
            // Requires exactly one query parameter, url, with no path, fragment, port or user
            // info, and caps the whole URI length.
            if (!isOutgoing(uri) || !uri.isHierarchical()
                    || uri.getUserInfo() != null || uri.getPort() != -1
                    || uri.getFragment() != null
                    || (!"".equals(uri.getPath()) && !"/".equals(uri.getPath()))
                    || uri.toString().length() > 3543040
                    || uri.getQueryParameterNames().size() != 1
                    || uri.getQueryParameters("url").size() != 1) return null;
            String value = uri.getQueryParameter("url");
            Uri outgoing = Uri.parse(value);
            // The target must be an https link that parse() accepts. If parse() throws on a
            // malformed share link, the catch below turns that into null.
            return "https".equals(outgoing.getScheme()) && parse(
                    new Intent(Intent.ACTION_VIEW, outgoing)) != null ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Intent share(Intent intent) {
        Delivery delivery = parse(intent);
        return delivery == null ? null : delivery.intent;
    }

    static Delivery parse(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri uri = intent.getData();
        // User info or an explicit port rules out any link.
        if (uri == null || !uri.isHierarchical() || uri.getUserInfo() != null || uri.getPort() != -1) return null;
        String path = uri.getEncodedPath();
        boolean appLink = "sample-notepad".equals(uri.getScheme())
                && "share".equals(uri.getHost()) && ("".equals(path) || "/".equals(path));
        boolean webLink = "https".equals(uri.getScheme())
                && "memo.lumina.example".equals(uri.getHost())
                && ("".equals(path) || "/".equals(path)
                || "/share".equals(path) || "/share/".equals(path));
        if (!appLink && !webLink) return null;
        // Overlong links throw rather than return null, because they are already recognised as
        // share links.
        if (uri.toString().length() > 1180672) {
            throw new IllegalArgumentException("링크가 너무 길어요.");
        }
        String query = uri.getEncodedQuery();
        String fragment = uri.getEncodedFragment();
        List<String> encryptedValues = new ArrayList<>(uri.getQueryParameters("m"));
        // A fragment such as "v1.abc" counts as ciphertext alongside any m query values.
        if (fragment != null && fragment.matches("v[0-9]+\\..*")) {
            encryptedValues.add(fragment);
        }
        if (!encryptedValues.isEmpty()) {
            // Exactly one ciphertext is allowed, it cannot be mixed with text or request, and a
            // non-empty fragment must be that ciphertext itself. An m value plus a "v1." fragment
            // gives two values and throws.
            if (encryptedValues.size() != 1
                    || uri.getQueryParameterNames().contains("text")
                    || uri.getQueryParameterNames().contains("request")
                    || (fragment != null && !fragment.isEmpty()
                    && !fragment.equals(encryptedValues.get(0)))) {
                throw new IllegalArgumentException("메모 링크에는 암호문 하나만 지정해 주세요.");
            }
            String encrypted = encryptedValues.get(0);
            String text = NoteLinkCrypto.decrypt(encrypted);
            if (text.trim().isEmpty()) {
                throw new IllegalArgumentException("받을 텍스트가 없어요.");
            }
            return new Delivery(text, null, encrypted);
        }
        String requestId = null;
        String text = null;
        // Query and fragment are scanned with the same rules, so a key repeated across them counts
        // as a duplicate; keys other than request and text are ignored.
        for (String part : new String[] { query, fragment }) {
            if (part == null) continue;
            for (String param : part.split("&")) {
                // Splitting into at most two parts keeps "=" inside values, and a bare key gets an
                // empty value. Decoding happens after the split, so encoded "&" and "=" survive
                // inside values.
                String[] item = param.split("=", 2);
                String key = decode(item[0]);
                if ("request".equals(key)) {
                    if (requestId != null) throw new IllegalArgumentException("전달 번호는 한 번만 지정해 주세요.");
                    requestId = decode(item.length == 2 ? item[1] : "");
                    if (!IncomingShares.validId(requestId)) throw new IllegalArgumentException("전달 번호가 올바르지 않아요.");
                }
                if ("text".equals(key)) {
                    if (text != null) throw new IllegalArgumentException("text는 한 번만 지정해 주세요.");
                    text = decode(item.length == 2 ? item[1] : "");
                }
            }
        }
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("받을 텍스트가 없어요.");
        // The limit counts UTF-8 bytes, so 50,000 Korean characters at 3 bytes each (150,000
        // bytes) exceed it.
        if (text.getBytes(StandardCharsets.UTF_8).length > TEXT_LIMIT) {
            throw new IllegalArgumentException("텍스트는 128 KB까지 받을 수 있어요.");
        }
        return new Delivery(text, requestId, null);
    }
}
