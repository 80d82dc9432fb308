/*
 * Imports content from send intents into one directory per share under the app's files dir, lists
 * the shares still pending, serves their files to the WebView, and deletes each share once it is
 * acknowledged. capture copies each stream under size caps and writes metadata.json last, and
 * pending and resource read that metadata back. Deep-link deliveries are deduplicated by key:
 * acknowledging a share that carries a linkKey records the key in a receipts JSON file, and
 * captureDeepLink checks that file before capturing again. Inbox methods are synchronized on the
 * instance, and captureDeepLink and acknowledge also lock the class.
 */
package com.selrora.webapp;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Copies external shares into private storage and serves their files to the page. */
final class IncomingShares {
  /**
   * Per-file cap of 10 MiB (10,485,760 bytes), checked while bytes are copied.
   */
  static final long FILE_LIMIT = 10L * 1024L * 1024L;
  /**
   * Cap on the combined bytes of every file in one share.
   */
  static final long BATCH_LIMIT = 50L * 1024L * 1024L;
  /**
   * Cap on the whole inbox, and also the minimum free space that capture requires before it
   * starts.
   */
  static final long INBOX_LIMIT = 100L * 1024L * 1024L;
  /**
   * Lowercase version-4 UUID form, the same form UUID.randomUUID().toString() produces; names are
   * checked against it before they reach the filesystem.
   */
  static final String UUID_PATTERN = "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}";

  final Context context;
  /**
   * Parent directory holding one subdirectory per share, each named by the share's UUID.
   */
  final File root;

  IncomingShares(Context context) {
    this.context = context;
    root = new File(context.getFilesDir(), "incoming");
  }

  static boolean isShare(Intent intent) {
    return intent != null && (
      Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
    );
  }

  /**
   * Stream extras come first (a list for SEND_MULTIPLE, a single uri otherwise), then ClipData
   * uris, in first-seen order; a single stream repeated in ClipData gives a list of one.
   */
  static ArrayList<Uri> uris(Intent intent) {
    LinkedHashSet<Uri> unique = new LinkedHashSet<>(); // unique set prevents duplicate CLIP_DATA imports
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (streams != null) {
        unique.addAll(streams);
      }
    } else {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) {
        unique.add(stream);
      }
    }
    ClipData clip = intent.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        Uri uri = clip.getItemAt(i).getUri();
        if (uri != null) {
          unique.add(uri);
        }
      }
    }
    return new ArrayList<>(unique);
  }

  private File standaloneReceipts() {
    return new File(context.getFilesDir(), "completed-note-links.json");
  }

  /**
   * Returns a map from link key to completion time; a missing file means no receipts, and a file
   * over 1 MiB throws instead of being parsed.
   */
  private JSONObject standaloneCompletions() throws Exception {
    File file = standaloneReceipts();
    if (!file.exists()) {
      return new JSONObject();
    }
    if (file.length() > 1024 * 1024) {
      throw new IOException("수신 기록 크기를 확인해 주세요.");
    }
    return new JSONObject(new String(read(file), StandardCharsets.UTF_8));
  }

  /**
   * Keys that are not 64 lowercase hex characters are dropped silently. Past 4096 entries, each
   * pass scans every key and removes the one with the smallest timestamp until the map is back at
   * the limit.
   */
  private void rememberStandaloneCompletion(String key) throws Exception {
    if (!key.matches("[a-f0-9]{64}")) {
      return;
    }
    JSONObject completed = standaloneCompletions();
    completed.put(key, System.currentTimeMillis());
    while (completed.length() > 4096) {
      String oldest = null;
      Iterator<String> keys = completed.keys();
      while (keys.hasNext()) {
        String candidate = keys.next();
        if (oldest == null || completed.optLong(candidate) < completed.optLong(oldest)) {
          oldest = candidate;
        }
      }
      completed.remove(oldest);
    }
    // Writing to a temporary file, syncing it and then renaming means the receipts file is
    // replaced only by complete content.
    File temporary = new File(context.getFilesDir(), "completed-note-links.tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(completed.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    if (!temporary.renameTo(standaloneReceipts())) {
      throw new IOException("수신 기록을 저장하지 못했어요.");
    }
  }

  /**
   * Returns null when the key was already acknowledged, and the existing pending share when one
   * already has this key; otherwise it captures a new share tagged with the key. The class lock
   * keeps this check and the capture together against acknowledge on any instance.
   */
  synchronized JSONObject captureDeepLink(NoteDeepLinks.Delivery delivery) throws Exception {
    synchronized (IncomingShares.class) {
      if (standaloneCompletions().has(delivery.key)) {
        return null;
      }
      for (JSONObject pending : pending()) {
        if (delivery.key.equals(pending.optString("linkKey"))) {
          return pending;
        }
      }
      return capture(delivery.intent, null, delivery.key);
    }
  }

  /**
   * noteId becomes the note id only when it is a valid UUID; otherwise the new share id is used.
   */
  synchronized JSONObject capture(Intent intent, String noteId) throws Exception {
    return capture(intent, noteId, null);
  }

  /**
   * Cheap checks come first: text size, file count, emptiness, then inbox capacity. Only after
   * those is a directory created, and from then on any exception deletes it so that no partial
   * share remains.
   */
  private JSONObject capture(Intent intent, String noteId, String linkKey) throws Exception {
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String sharedText = text == null ? "" : text.toString();
    if (sharedText.getBytes(StandardCharsets.UTF_8).length > 128 * 1024) {
      throw new IOException("공유 텍스트는 128 KB까지 받을 수 있어요.");
    }
    ArrayList<Uri> uris = uris(intent);
    if (uris.size() > 20) {
      throw new IOException("파일은 한 번에 20개까지 받을 수 있어요.");
    }
    if (uris.isEmpty() && sharedText.trim().isEmpty()) {
      throw new IOException("공유할 내용이 없어요.");
    }
    if (!root.isDirectory() && !root.mkdirs()) {
      throw new IOException("공유 보관함을 열 수 없어요.");
    }
    // Every entry under root counts, including leftovers, so 50 entries block further captures
    // until some are acknowledged.
    File[] pending = root.listFiles();
    if (pending != null && pending.length >= 50) {
      throw new IOException("대기 중인 공유 메모를 먼저 저장해 주세요.");
    }
    // Example: with 90 MiB already stored, the copy loop below stops this share once it exceeds 10
    // MiB more.
    long currentBytes = size(root);
    long available = root.getUsableSpace();
    if (currentBytes >= INBOX_LIMIT || available < INBOX_LIMIT) {
      throw new IOException("공유 보관함 공간이 부족해요. 대기 중인 메모를 저장해 주세요.");
    }
    String id = UUID.randomUUID().toString();
    File directory = new File(root, id);
    if (!directory.mkdir()) {
      throw new IOException("공유 보관함을 만들 수 없어요.");
    }
    try {
      JSONArray saved = new JSONArray();
      long importedBytes = 0L;
      for (Uri uri : uris) {
        // A single non-content uri aborts the whole share rather than skipping that item.
        if (uri == null || !"content".equals(uri.getScheme())) {
          throw new IOException("앱에서 공유한 파일만 첨부할 수 있어요.");
        }
        String name = "첨부파일";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
            name = cursor.getString(0);
          }
        } catch (RuntimeException ignored) {
          // Fall back to the default name when the provider cannot be queried.
        }
        // Control characters and slashes become underscores. The name is kept only as metadata,
        // because the file on disk is named by a fresh UUID.
        name = name.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        if (name.isEmpty()) {
          name = "첨부파일";
        }
        if (name.length() > 200) {
          name = name.substring(0, 200);
        }
        String fileId = UUID.randomUUID().toString();
        File destination = new File(directory, fileId);
        long fileBytes = 0L;
        // Bytes are counted before each chunk is written, so an oversized stream throws before the
        // offending chunk reaches the file; the partial file goes when the directory is deleted.
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
          if (input == null) {
            throw new IOException("공유 파일을 읽을 수 없어요.");
          }
          byte[] buffer = new byte[65536];
          int count;
          while ((count = input.read(buffer)) != -1) {
            fileBytes += count;
            importedBytes += count;
            if (fileBytes > FILE_LIMIT || importedBytes > BATCH_LIMIT
              || currentBytes + importedBytes > INBOX_LIMIT) { // reject before more bytes reach flash
              throw new IOException("파일당 10 MB, 공유 한 번에 50 MB까지 받을 수 있어요.");
            }
            output.write(buffer, 0, count);
          }
        }
        // An empty stream also aborts the entire share.
        if (fileBytes == 0L) {
          throw new IOException("빈 파일은 첨부할 수 없어요.");
        }
        // The type comes from the provider first, then from the display name's extension, then
        // from image header decoding. inJustDecodeBounds reads only the header fields without
        // allocating pixels.
        String type = null;
        try {
          type = context.getContentResolver().getType(uri);
        } catch (RuntimeException ignored) {
          // Provider type lookups are opportunistic and must not abort a valid stream copy.
        }
        if (type == null || "application/octet-stream".equals(type)) { // guess from the file extension
          String extension = MimeTypeMap.getFileExtensionFromUrl(name.toLowerCase(Locale.ROOT));
          String extensionType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
          if (extensionType != null) {
            type = extensionType;
          }
        }
        if (type == null || "application/octet-stream".equals(type)) { // sniff actual image bytes
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(destination.getAbsolutePath(), options);
          if (options.outMimeType != null) {
            type = options.outMimeType;
          }
        }
        // The url is exactly the path shape that resource accepts, with both ids being UUIDs.
        saved.put(new JSONObject()
          .put("id", fileId).put("name", name)
          .put("type", type == null ? "application/octet-stream" : type)
          .put("size", fileBytes)
          .put("url", "/notepad/app/incoming/" + id + "/" + fileId));
      }
      // Without a subject, the title is the first line of the text, or the first file's name when
      // the text is blank. In that case the earlier emptiness check guarantees at least one file,
      // so index 0 exists.
      String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
      if (subject == null) {
        subject = sharedText.trim().isEmpty() ? saved.getJSONObject(0).getString("name") : sharedText.split("\\R", 2)[0];
      }
      subject = subject.replaceAll("[\\p{Cntrl}]", " ");
      JSONObject metadata = new JSONObject()
        .put("id", id).put("noteId", validId(noteId) ? noteId : id)
        .put("title", subject.substring(0, Math.min(160, subject.length())))
        .put("text", sharedText).put("files", saved);
      if (linkKey != null) {
        metadata.put("linkKey", linkKey);
      }
      // metadata.json appears only after every file has been copied, through a synced temporary
      // file and a rename; pending and resource treat a directory without it as not ready.
      File metadataFile = new File(directory, "metadata.json");
      File temporary = new File(directory, "metadata.tmp");
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
        output.getFD().sync();
      }
      if (!temporary.renameTo(metadataFile)) {
        throw new IOException("공유 정보를 보관하지 못했어요.");
      }
      return metadata;
    } catch (Exception exception) {
      delete(directory);
      throw exception;
    }
  }

  /**
   * Shares are returned oldest first by directory modification time. Directories not named as
   * UUIDs, and those with missing or unparsable metadata or metadata over 1 MiB, are skipped.
   */
  synchronized List<JSONObject> pending() {
    List<JSONObject> items = new ArrayList<>();
    File[] directories = root.listFiles();
    if (directories == null) {
      return items;
    }
    Arrays.sort(directories, (left, right) -> Long.compare(left.lastModified(), right.lastModified())); // preserve share order
    for (File directory : directories) {
      try {
        if (!validId(directory.getName())) {
          continue;
        }
        File metadata = new File(directory, "metadata.json");
        if (metadata.isFile() && metadata.length() <= 1024 * 1024) {
          items.add(new JSONObject(new String(read(metadata), StandardCharsets.UTF_8)));
        }
      } catch (Exception ignored) {
        // Skip a partially-written share without hiding other, valid submissions.
      }
    }
    return items;
  }

  /**
   * The directory is deleted only after the link key receipt has been written. If the metadata
   * cannot be read or the receipt cannot be saved, the exception is swallowed and the share stays
   * pending.
   */
  synchronized void acknowledge(String id) {
    if (!validId(id)) {
      return;
    }
    synchronized (IncomingShares.class) {
      File directory = new File(root, id);
      if (!directory.exists()) {
        return;
      }
      try {
        JSONObject metadata = new JSONObject(new String(read(new File(directory, "metadata.json")), StandardCharsets.UTF_8));
        if (metadata.has("linkKey")) {
          rememberStandaloneCompletion(metadata.getString("linkKey"));
        }
        delete(directory);
      } catch (Exception ignored) {
        // The share is kept when its metadata cannot be read or its receipt cannot be saved.
      }
    }
  }

  /**
   * Only https URLs on one fixed host with the default port and exactly the segments
   * notepad/app/incoming/shareId/fileId are handled; every other URL yields null. A well-formed
   * URL whose file id is not listed in that share's metadata gets an empty 404. Files are always
   * sent as application/octet-stream with no-store caching.
   */
  synchronized WebResourceResponse resource(Uri uri) {
    List<String> segments = uri.getPathSegments();
    if (!"https".equals(uri.getScheme()) || !"www.lumina.example".equals(uri.getHost()) || uri.getPort() != -1
      || segments.size() != 5 || !"notepad".equals(segments.get(0)) || !"app".equals(segments.get(1))
      || !"incoming".equals(segments.get(2)) || !validId(segments.get(3)) || !validId(segments.get(4))) {
      return null;
    }
    File directory = new File(root, segments.get(3));
    try {
      JSONObject metadata = new JSONObject(new String(read(new File(directory, "metadata.json")), StandardCharsets.UTF_8));
      JSONArray files = metadata.getJSONArray("files");
      for (int i = 0; i < files.length(); i++) {
        if (segments.get(4).equals(files.getJSONObject(i).getString("id"))) {
          return new WebResourceResponse(
            "application/octet-stream", null, 200, "OK",
            Collections.singletonMap("Cache-Control", "no-store"),
            new FileInputStream(new File(directory, segments.get(4)))
          );
        }
      }
    } catch (Exception ignored) {
      // A missing or malformed share answers with a plain 404.
    }
    return new WebResourceResponse(
      "text/plain", "UTF-8", 404, "Not Found",
      Collections.singletonMap("Cache-Control", "no-store"),
      new ByteArrayInputStream(new byte[0])
    );
  }

  static boolean validId(String id) {
    return id != null && id.matches(UUID_PATTERN);
  }

  /**
   * Reads the whole file into memory and has no size limit of its own.
   */
  static byte[] read(File file) throws IOException {
    try (InputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Recursive byte total; a path that is neither a file nor a listable directory contributes 0.
   */
  static long size(File file) {
    if (file.isFile()) {
      return file.length();
    }
    long total = 0L;
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        total += size(child);
      }
    }
    return total;
  }

  /**
   * Children are deleted first because File.delete cannot remove a non-empty directory; failures
   * are ignored.
   */
  static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }
}
