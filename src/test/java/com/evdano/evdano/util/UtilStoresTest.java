/*
 * Exercises the small persistent stores in util on top of Robolectric's SharedPreferences: theme
 * keys and colour helpers, the encrypted Session, the avatar file, note locks and profile
 * statistics. Several tests open the underlying prefs files by name to inspect how data is laid
 * out. Others write those files directly to feed old or edited values back in.
 */
package com.evdano.evdano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;

import com.evdano.evdano.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UtilStoresTest extends AppTestBase {

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, 0);
    }

    @Test
    public void legacyAndUnknownThemeKeysResolve() {
        // Each of the 16 themes must have a distinct key that maps back to that very object.
        assertEquals(16, ThemeManager.THEMES.length);
        Set<String> keys = new HashSet<>();
        for (ThemeManager.Theme t : ThemeManager.THEMES) {
            assertTrue(keys.add(t.key));
            assertSame(t, ThemeManager.getThemeByKey(t.key));
        }
        // With nothing stored, the key is evdano.
        assertEquals("evdano", ThemeManager.getThemeKey());

        // Old key names are rewritten. Setting blue stores bluebird, and tomato written straight
        // into the file still reads back as red_fox.
        ThemeManager.setThemeKey("blue");
        assertEquals("bluebird", prefs("evdano_theme").getString("theme_key", ""));
        assertEquals("bluebird", ThemeManager.getTheme().key);
        prefs("evdano_theme").edit().putString("theme_key", "tomato").commit();
        assertEquals("red_fox", ThemeManager.getThemeKey());
        assertEquals("rabbit", ThemeManager.normalizeKey("snow"));
        assertEquals("sakura", ThemeManager.normalizeKey("pink"));
        assertEquals("caramel", ThemeManager.normalizeKey("gold"));

        // An unknown key, like null, falls back to THEMES[0].
        ThemeManager.setThemeKey("no_such_theme");
        assertSame(ThemeManager.THEMES[0], ThemeManager.getTheme());
        assertSame(ThemeManager.THEMES[0], ThemeManager.getThemeByKey(null));
    }

    @Test
    public void colourHelpersFollowTheirExamples() {
        // Each colour channel moves toward 255 by the fraction, and alpha is kept: 0x64 (100)
        // becomes 100+155×0.5=177.5, giving 0xB2 (178), so halves round up. darken scales toward
        // 0: 0x32 (50)×0.75=37.5 gives 0x26. onPrimary ignores alpha, so 0x00C8C8C8 still counts
        // as light and gets dark text.
        assertEquals(0x80B2B2B2, ThemeManager.lighten(0x80646464, 0.5f));
        assertEquals(0xFF85B2CB, ThemeManager.lighten(0xFF0A6496, 0.5f));
        assertEquals(0xFF964B26, ThemeManager.darken(0xFFC86432, 0.25f));
        assertEquals(0xFFFFFFFF, ThemeManager.onPrimary(0xFF808080));
        assertEquals(0xFF1A1A1A, ThemeManager.onPrimary(0x00C8C8C8));
    }

    @Test
    public void sessionIsStoredEncryptedAndCleared() {
        // The values must read back through Session, while neither they nor the key names appear
        // as plain text in the stored file.
        Session.saveLogin("tok42secret", "alice", "Alice");
        assertEquals("tok42secret", Session.getToken());
        assertEquals("alice", Session.getUsername());
        assertEquals("Alice", Session.getNickname());
        assertTrue(Session.isLoggedIn());
        // The raw file is read through plain prefs because the encrypted wrapper's getAll throws.
        String stored = prefs("evdano_session_encrypted").getAll().toString();
        assertFalse(stored.equals("{}"));
        for (String plain : new String[] {"tok42secret", "alice", "Alice", "token", "username"}) {
            assertFalse(plain, stored.contains(plain));
        }

        // After clear, getUsername gives an empty string, not null.
        Session.clear();
        assertFalse(Session.isLoggedIn());
        assertEquals("", Session.getUsername());
    }

    @Test
    public void legacyPlainSessionMovesIntoTheStore() {
        // Values left in the old plain file are readable through Session, and that file is emptied
        // once they have been read.
        SharedPreferences legacy = prefs("evdano_session");
        legacy.edit().putString("token", "old").putString("username", "bob")
                .putString("nickname", "Bobby").commit();
        assertEquals("old", Session.getToken());
        assertEquals("bob", Session.getUsername());
        assertEquals("Bobby", Session.getNickname());
        assertTrue(legacy.getAll().isEmpty());
    }

    @Test
    public void pickedAvatarIsScaledTo256AndRoundTripsAsBase64() throws Exception {
        // Robolectric's MediaStore.getBitmap makes a bitmap of the hinted size, not of the file.
        Uri picked = Uri.fromFile(new File(context.getCacheDir(), "picked.png"));
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 1024, 768);
        String path = AvatarCache.saveFromUri(context, picked);
        assertEquals(path, AvatarCache.getAvatarPath());
        // 1024×768 is scaled to width 256 and keeps its 4:3 ratio, so the height is 192.
        assertEquals(256, AvatarCache.loadBitmap().getWidth());
        assertEquals(192, AvatarCache.loadBitmap().getHeight());
        String base64 = AvatarCache.toBase64();
        assertNotNull(base64);

        AvatarCache.clear();
        assertFalse(new File(path).exists());
        assertNull(AvatarCache.getAvatarPath());
        assertNull(AvatarCache.toBase64());
        // An empty string is refused, while the Base64 taken earlier restores a 256-wide bitmap.
        assertFalse(AvatarCache.saveRemoteAvatar(""));
        assertTrue(AvatarCache.saveRemoteAvatar(base64));
        assertEquals(256, AvatarCache.loadBitmap().getWidth());

        Uri small = Uri.fromFile(new File(context.getCacheDir(), "small.png"));
        // A 200×120 image keeps height 120 instead of the 153 it would get at width 256, so
        // smaller pictures are not scaled up.
        ShadowBitmapFactory.provideWidthAndHeightHints(small, 200, 120);
        AvatarCache.saveFromUri(context, small);
        assertEquals(120, AvatarCache.loadBitmap().getHeight());
    }

    @Test
    public void noteLocksById() {
        // The last call for an id wins, so 5, locked and then unlocked, ends up unlocked.
        NoteLockStore.setLocked(context, 5, true);
        NoteLockStore.setLocked(context, 6, true);
        NoteLockStore.setLocked(context, 5, false);
        assertFalse(NoteLockStore.isLocked(context, 5));
        assertTrue(NoteLockStore.isLocked(context, 6));
        NoteLockStore.clear(context, 6);
        assertFalse(NoteLockStore.isLocked(context, 6));

        // A negative id and a null context are ignored. With 5 unlocked and 6 cleared, the stored
        // set ends up empty.
        NoteLockStore.setLocked(context, -1, true);
        NoteLockStore.setLocked(null, 7, true);
        assertFalse(NoteLockStore.isLocked(null, 7));
        assertEquals(Collections.emptySet(),
                prefs("evdano_note_lock").getStringSet("locked_note_ids", null));
    }

    @Test
    public void useDaysCountFromTheRegistrationDay() {
        // A registration time that is not a date, such as "soon", still gives day 1, and
        // first_day_millis moved 36 hours back gives day 2.
        ProfilePrefs.saveRegisteredAt("soon");
        assertEquals(1, ProfilePrefs.getUseDays());
        prefs("evdano_profile_stats").edit()
                .putLong("first_day_millis", System.currentTimeMillis() - 36 * 3600000L).commit();
        assertEquals(2, ProfilePrefs.getUseDays());

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        // Today's date gives day 1 even with a late time, and yesterday gives day 2. After -1 and
        // then +3 the date is two days ahead, and that future date is held at 1.
        ProfilePrefs.saveRegisteredAt(day.format(cal.getTime()) + " 23:59:59");
        assertEquals(1, ProfilePrefs.getUseDays());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        ProfilePrefs.saveRegisteredAt(day.format(cal.getTime()));
        assertEquals(2, ProfilePrefs.getUseDays());
        cal.add(Calendar.DAY_OF_MONTH, 3);
        ProfilePrefs.saveRegisteredAt(day.format(cal.getTime()));
        assertEquals(1, ProfilePrefs.getUseDays());
    }

    @Test
    public void wordCountAddsAndClampsAtZero() {
        // 5−2=3. A further −10 stops at 0 instead of going negative. Two Integer.MAX_VALUE
        // additions total 4294967294, so the count is kept as a long and does not wrap.
        ProfilePrefs.addWordCount(5);
        ProfilePrefs.addWordCount(-2);
        assertEquals(3, ProfilePrefs.getWordCount());
        ProfilePrefs.addWordCount(-10);
        assertEquals(0, ProfilePrefs.getWordCount());
        ProfilePrefs.addWordCount(Integer.MAX_VALUE);
        ProfilePrefs.addWordCount(Integer.MAX_VALUE);
        assertEquals(2L * Integer.MAX_VALUE, ProfilePrefs.getWordCount());
    }
}
