/*
 * Computes SHA-256 fingerprints as 64-character uppercase hex strings for three inputs: a file's
 * bytes, the running app's signing certificate, and the certificate inside an APK archive on disk.
 * Both certificate methods read SigningInfo on Android P and later. Before P, or when that gives
 * nothing, they fall back to the legacy signatures field, and certDigest hashes the first
 * certificate of the array. Certificate lookups report any failure as an empty string, while
 * sha256Hex throws IOException.
 */
package com.evdano.evdano.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class UpdateVerifier {

    private UpdateVerifier() {}

    /**
     * Streams in 16 KiB chunks so large files are never loaded whole; a null or non-regular file
     * is rejected with IOException before any read.
     */
    public static String sha256Hex(File file) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("文件不存在");
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(file);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return toHexUpper(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 算法不可用", e);
        } finally {
            // Closing in finally releases the stream on every exit path, and close errors are
            // swallowed so they cannot replace the result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns "" when the context is null or any lookup throws, so an empty result means the
     * fingerprint could not be read.
     */
    public static String installedCertSha256(Context ctx) {
        if (ctx == null) return "";
        try {
            PackageManager pm = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info != null && info.signingInfo != null) {
                    // With several signers the current content signers are used; otherwise the
                    // certificate history is used, and certDigest hashes its first entry.
                    Signature[] certs = info.signingInfo.hasMultipleSigners()
                            ? info.signingInfo.getApkContentsSigners()
                            : info.signingInfo.getSigningCertificateHistory();
                    String h = certDigest(certs);
                    // An empty digest does not return here but falls through to the GET_SIGNATURES
                    // query.
                    if (!h.isEmpty()) return h;
                }
            }
            PackageInfo legacy = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            return legacy != null ? certDigest(legacy.signatures) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Same lookup as installedCertSha256, but it reads package info from the archive at its
     * absolute path rather than from the installed package; a null or non-file APK yields "".
     */
    public static String apkCertSha256(Context ctx, File apk) {
        if (ctx == null || apk == null || !apk.isFile()) return "";
        String path = apk.getAbsolutePath();
        try {
            PackageManager pm = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info != null && info.signingInfo != null) {
                    Signature[] certs = info.signingInfo.hasMultipleSigners()
                            ? info.signingInfo.getApkContentsSigners()
                            : info.signingInfo.getSigningCertificateHistory();
                    String h = certDigest(certs);
                    if (!h.isEmpty()) return h;
                }
            }
            PackageInfo legacy = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (legacy != null && legacy.applicationInfo != null) {
                legacy.applicationInfo.sourceDir = path;
                legacy.applicationInfo.publicSourceDir = path;
            }
            return legacy != null ? certDigest(legacy.signatures) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Hashes only the first certificate's encoded bytes; a null or empty array, or a null first
     * entry, gives "".
     */
    private static String certDigest(Signature[] sigs) {
        if (sigs == null || sigs.length == 0 || sigs[0] == null) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return toHexUpper(md.digest(sigs[0].toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Each byte yields two hex digits, high nibble first, and the 0xf mask keeps negative bytes
     * correct: byte -93 (0xA3) gives 10 and 3, so "a3", uppercased to "A3".
     */
    private static String toHexUpper(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }
}
