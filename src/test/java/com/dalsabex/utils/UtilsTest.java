/*
 * Robolectric checks of EncryptUtils, DateUtil and ImageUriHelper, called as static methods.
 * Hashes are compared with the known MD5 and SHA-1 digests of "abc", and blank, missing or
 * unparsable input is expected to give null or 0. signParamSafe is checked against signParam
 * called with arguments cleaned by hand. The native-loading test uses a library under
 * target/native and the application's nativeLibraryDir as the fallback location.
 */
package com.dalsabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** The RH utilities: EncryptUtils (with the rh_encrypt library), DateUtil and ImageUriHelper. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hashesAndEmojiFilter() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncryptUtils.sha("abc"));
        // Whitespace-only text counts as no input and gives null rather than a digest of the
        // spaces.
        assertNull(EncryptUtils.md5("  "));
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.fileMd5(file.getPath()));
        assertNull(EncryptUtils.fileMd5(file.getPath() + ".missing"));
        // The surrogate pair forming one emoji is removed, and the letters around it stay.
        assertEquals("ab", EncryptUtils.filterEmoji("a\uD83D\uDE00b"));
    }

    @Test
    public void signParamSafeBlanksEmojiAndCutsLongValues() {
        Context context = RuntimeEnvironment.getApplication();
        char[] longValue = new char[150];
        Arrays.fill(longValue, 'a');
        // The first value, which holds an emoji, must sign like an empty string, not like "x", so
        // the whole value is blanked; the 150-char value must sign like its first 100 chars.
        String signed = EncryptUtils.signParamSafe(context, "x\uD83D\uDE00", new String(longValue), "role");
        assertEquals(EncryptUtils.signParam(context, "", new String(longValue, 0, 100), "role"), signed);
        assertNotEquals(EncryptUtils.signParam(context, "x", new String(longValue, 0, 100), "role"), signed);
    }

    @Test
    public void udidOfTheFirstAppIdIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        // Whichever app id is asked first, later calls with another id return the same UDID.
        String udid = EncryptUtils.getUDID(context, "app1");
        assertEquals(udid, EncryptUtils.getUDID(context, "app2"));
    }

    @Test
    public void loadSoFileFallsBackToRhDynamicInTheNativeLibraryDir() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File libDir = Files.createTempDirectory("lib").toFile();
        // An empty temp folder as nativeLibraryDir means the fallback library is absent at first.
        context.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        File library = new File("target/native/libFennemexCodec-1.0.so");
        assertTrue(EncryptUtils.loadSoFile(context, library.getAbsolutePath()));
        // A missing path fails until librh_dynamic.so is copied into that folder; after that, the
        // same path loads through the fallback.
        assertFalse(EncryptUtils.loadSoFile(context, "/no/such/lib.so"));
        Files.copy(library.toPath(), new File(libDir, "librh_dynamic.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(EncryptUtils.loadSoFile(context, "/no/such/lib.so"));
    }

    @Test
    public void dateFormattingParsingAndAge() {
        long time = DateUtil.parseStringToTime("2024-06-15 10:20:30", DateUtil.PATTERN_YMDHNS);
        assertEquals("2024/06/15 10:20", DateUtil.parseTimeToString(time, DateUtil.PATTERN_YDM_HM));
        // Text that does not match the pattern parses to 0 as a time and to null as a Date.
        assertEquals(0, DateUtil.parseStringToTime("15/06/2024", DateUtil.PATTERN_YMD));
        assertNull(DateUtil.parseStringToDate("nope", DateUtil.PATTERN_YMD));

        java.util.Date birthday = DateUtil.parseStringToDate("2000-06-15", DateUtil.PATTERN_YMD);
        // Age counts whole years: the day before the 15 June birthday gives 23 and the birthday
        // itself 24. A null birthday or a reference date before birth gives 0.
        assertEquals(23, DateUtil.getAgeByBirthday(birthday, at("2024-06-14")));
        assertEquals(24, DateUtil.getAgeByBirthday(birthday, at("2024-06-15")));
        assertEquals(23, DateUtil.getAgeByBirthday(birthday, at("2024-05-30")));
        assertEquals(24, DateUtil.getAgeByBirthday(birthday, at("2024-07-01")));
        assertEquals(0, DateUtil.getAgeByBirthday(null, at("2024-07-01")));
        assertEquals(0, DateUtil.getAgeByBirthday(birthday, at("1999-01-01")));
    }

    @Test
    public void imageUriForms() {
        assertEquals("package://com.x", ImageUriHelper.getPackageNameUri("com.x"));
        assertTrue(ImageUriHelper.isPackageNameUri("package://com.x"));
        assertTrue(ImageUriHelper.isAssetFileUri(ImageUriHelper.getAssetFileUri("a.png")));
        String apk = ImageUriHelper.getFileUri("/sdcard/game.apk");
        assertEquals("file:///sdcard/game.apk", apk);
        assertTrue(ImageUriHelper.isApkUri(apk));
        // The .apk test is case-sensitive, so GAME.APK does not match.
        assertFalse(ImageUriHelper.isApkUri("file:///sdcard/GAME.APK"));
        assertTrue(ImageUriHelper.isZipOrDpkUri("file:///a.dpk"));
        // An asset URI ending in .zip is rejected, so only the file form qualifies.
        assertFalse(ImageUriHelper.isZipOrDpkUri("asset://a.zip"));
        String drawable = ImageUriHelper.getResDrawableUri(12);
        assertTrue(ImageUriHelper.isResDrawableUri(drawable));
        assertEquals(12, ImageUriHelper.getResDrawableId(drawable));
        // A drawable URI whose id part is not a number gives 0.
        assertEquals(0, ImageUriHelper.getResDrawableId("drawable://x"));
        // With no scheme in "abc", only the first character is dropped, giving "bc".
        assertEquals("bc", ImageUriHelper.getSchemeSpecificPart("abc"));
    }

    private static long at(String day) {
        return DateUtil.parseStringToTime(day, DateUtil.PATTERN_YMD);
    }
}
