/*
 * Stores one profile picture in the app's internal files directory and remembers its absolute path
 * in private preferences. saveFromUri decodes a picked image, shrinks it so its longer side is at
 * most MAX_SIZE, and writes it compressed. saveRemoteAvatar writes bytes decoded from a Base64
 * string to the same file name. Readers go through getAvatarPath, which returns a path only when
 * one is recorded and the file is still on disk, so loadBitmap and toBase64 return null once the
 * file is gone.
 */
package com.evdano.evdano.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.evdano.evdano.EvdanoApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps one avatar image in app-internal storage and its absolute path in the "evdano_avatar" prefs
 * file. The picker and the remote copy both write the same file name, so the latest save replaces
 * the earlier one.
 */
public final class AvatarCache {

    private AvatarCache() {}

    private static final String PREFS = "evdano_avatar";
    private static final String KEY_PATH = "avatar_path";
    private static final String AVATAR_FILE = "avatar.png";
    private static final int MAX_SIZE = 256;
    private static final int JPEG_QUALITY = 90;

    private static SharedPreferences prefs() {
        return EvdanoApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 返回本地头像文件路径，若不存在则返回 null */
    public static String getAvatarPath() {
        // An empty default means no path was ever recorded, and a recorded path whose file has
        // since been deleted is also reported as null.
        String path = prefs().getString(KEY_PATH, "");
        if (path.isEmpty()) return null;
        if (!new File(path).exists()) return null;
        return path;
    }

    /** 从 URI 保存头像，等比缩至 256px 内部存储，同时记录路径到 SharedPreferences */
    public static String saveFromUri(Context context, Uri uri) {
        try {
            Bitmap src = MediaStore.Images.Media.getBitmap(
                    context.getContentResolver(), uri);
            if (src == null) return null;
            int w = src.getWidth(), h = src.getHeight();
            if (w > MAX_SIZE || h > MAX_SIZE) {
                // Scaling by the longer side keeps the aspect ratio. For example, a 1024x768 image
                // gets scale 0.25 and becomes 256x192, while images within 256 on both sides are
                // written unscaled.
                float scale = MAX_SIZE / (float)Math.max(w, h);
                src = Bitmap.createScaledBitmap(src,
                        Math.round(w * scale), Math.round(h * scale), true);
            }
            File dir = context.getFilesDir();
            File file = new File(dir, AVATAR_FILE);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Compresses at JPEG_QUALITY straight into the file stream, and try-with-resources
                // closes the stream before the path is recorded.
                src.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
                fos.flush();
            }
            String absPath = file.getAbsolutePath();
            // The path is recorded only after the stream has closed without error, and apply
            // writes the preference asynchronously.
            prefs().edit().putString(KEY_PATH, absPath).apply();
            return absPath;
        } catch (Exception | OutOfMemoryError e) {
            // A photo too large to decode in memory fails the save instead of crashing the app.
            return null;
        }
    }

    /** 读取头像文件为 Bitmap，不存在返回 null */
    public static Bitmap loadBitmap() {
        String path = getAvatarPath();
        if (path == null) return null;
        // decodeFile yields null when the file exists but does not decode as an image.
        return BitmapFactory.decodeFile(path);
    }

    /** 头像转 Base64 字符串（JPEG 压缩 90） */
    public static String toBase64() {
        String path = getAvatarPath();
        if (path == null) return null;
        try {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes the decoded bitmap instead of sending the raw file bytes, and NO_WRAP
            // keeps the Base64 output on one line with no line breaks.
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 Base64 字符串写回头像文件 */
    public static boolean saveRemoteAvatar(String base64) {
        if (base64 == null || base64.isEmpty()) return false;
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // false, and an input that decodes to zero bytes is also rejected.
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            if (data.length == 0) return false;
            File dir = EvdanoApp.getContext().getFilesDir();
            File file = new File(dir, AVATAR_FILE);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
                fos.flush();
            }
            prefs().edit().putString(KEY_PATH, file.getAbsolutePath()).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 清空头像缓存 */
    public static void clear() {
        String path = getAvatarPath();
        if (path != null) new File(path).delete();
        // Clears every key in this preferences file, not only the path. The file is deleted first
        // because getAvatarPath needs the recorded path to find it.
        prefs().edit().clear().apply();
    }
}
