/*
 * Checks UpdateVerifier's two kinds of digest against fixed uppercase SHA-256 hex values: the
 * digest of a file's contents, and the certificate digest of the installed package or of an APK
 * file. Input files are written to the cache directory. The installed package's signatures are
 * changed in place through Robolectric's package-manager shadow, so the test can see which
 * certificate gets hashed.
 */
package com.evdano.evdano.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.evdano.evdano.AppTestBase;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateVerifierTest extends AppTestBase {

    private File write(String name, byte[] bytes) throws IOException {
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void sha256HexOfAFileIsUppercaseHex() throws Exception {
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                UpdateVerifier.sha256Hex(write("abc", "abc".getBytes("UTF-8"))));
        byte[] million = new byte[1000000];
        Arrays.fill(million, (byte) 'a');
        assertEquals("CDC76E5C9914FB9281A1C7E284D73E67F1809A48A497200E046D39CCC7112CD0",
                UpdateVerifier.sha256Hex(write("million", million)));
        // A missing path and a directory both raise IOException instead of yielding a digest.
        assertThrows(IOException.class, () -> UpdateVerifier.sha256Hex(new File(context.getCacheDir(), "none")));
        assertThrows(IOException.class, () -> UpdateVerifier.sha256Hex(context.getCacheDir()));
    }

    @Test
    public void certDigestIsEmptyWithoutASignatureElseTheFirstCertsHash() throws Exception {
        // With no signature, a file that is not an APK, or a missing APK, the certificate digest
        // is the empty string rather than an exception.
        assertEquals("", UpdateVerifier.installedCertSha256(context));
        assertEquals("", UpdateVerifier.apkCertSha256(context, write("update.apk", "not an apk".getBytes())));
        assertEquals("", UpdateVerifier.apkCertSha256(context, new File(context.getCacheDir(), "none.apk")));

        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        // Signature(String) takes hex, so these are the bytes AB CD and EF. Only the first
        // signature's bytes determine the digest.
        info.signatures = new Signature[] {new Signature("abcd"), new Signature("ef")};
        assertEquals("123D4C7EF2D1600A1B3A0F6ADDC60A10F05A3495C9409F2ECBF4CC095D000A6B",
                UpdateVerifier.installedCertSha256(context));
        // Once signingInfo is set, its signature replaces the legacy signatures array as the
        // source, which is why the digest changes.
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(new Signature[] {new Signature("1234")});
        assertEquals("3A103A4E5729AD68C02A678AE39ACCFBC0AE208096437401B7CEAB63CCA0622F",
                UpdateVerifier.installedCertSha256(context));
    }
}
