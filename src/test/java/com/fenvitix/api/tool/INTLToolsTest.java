/*
 * Calls INTLTools' static helpers the way the game does, against a running game activity. For the
 * channel id, it writes small ZIP packages into a temporary folder, either with an APK Signing
 * Block carrying the channel or with a ZIP comment carrying it. It points the activity's recorded
 * code path at each package in turn and restores the real path afterwards. The other tests cover
 * the installed-app check, deep links, the rating prompt with and without the Play Store, and
 * cutout data delivered to a registered observer.
 */
package com.fenvitix.api.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.fenvitix.PluginResults;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.tools.apkchannel.v2.ApkChannelTool;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.GameActivity;

/** INTLTools as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class INTLToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GameActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void channelIdComesFromTheSigningBlockOrTheZipComment() throws Exception {
        // The package path is read from the base context's LoadedApk through reflection; it is
        // saved so the finally block can put it back.
        Object loadedApk = ReflectionHelpers.getField(game.getBaseContext(), "mPackageInfo");
        String codePath = ReflectionHelpers.getField(loadedApk, "mAppDir");
        try {
            ReflectionHelpers.setField(loadedApk, "mAppDir", apk("v2.apk", null, "10001234").getPath());
            // With V2 signing reads enabled, the channel is taken from the signing block inside
            // the package.
            assertEquals("10001234", INTLTools.getConfigChannelID("v2"));

            ReflectionHelpers.setField(loadedApk, "mAppDir", apk("plain.apk", null, null).getPath());
            // A package with neither a block nor a comment yields eight zeros.
            assertEquals("00000000", INTLTools.getConfigChannelID("none"));

            // Once the V2 flag is "0", the channel comes from the ZIP comment, given in the form
            // channelId=<value>.
            setV2(false);
            ReflectionHelpers.setField(loadedApk, "mAppDir", apk("v1.apk", "channelId=20005678", null).getPath());
            assertEquals("20005678", INTLTools.getConfigChannelID("v1"));
        } finally {
            // The V2 flag is turned back on before the path is restored, so later tests see the
            // default setting.
            setV2(true);
            ReflectionHelpers.setField(loadedApk, "mAppDir", codePath);
        }
    }

    @Test
    public void appsAndDeepLinks() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(line);
        assertTrue(INTLTools.isAppInstalled(game, "jp.naver.line.android"));
        assertFalse(INTLTools.isAppInstalled(game, "com.tencent.mm"));
        // A null context answers false instead of throwing.
        assertFalse(INTLTools.isAppInstalled(null, "jp.naver.line.android"));

        // No context is passed, yet the VIEW intent is recorded on the game activity, so the
        // helper starts it from the current activity.
        INTLTools.openDeepLink("gamelink://event/7");
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("gamelink://event/7"), opened.getData());
    }

    @Test
    public void ratingAlertNeedsThePlayStore() {
        // Without the Play Store, the call still returns true; the failure shows only in the log.
        assertTrue(INTLTools.showRatingAlert());
        assertTrue(PluginResults.logged("Review ex:Play Store not installed"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(game.getPackageManager()).installPackage(store);
        assertTrue(INTLTools.showRatingAlert());
        assertTrue(PluginResults.logged("Review onComplete: true"));
    }

    @Test
    public void cutoutDataReachesTheObserver() throws Exception {
        final INTLResult[] got = new INTLResult[1];
        // The observer is static; it is reset to null in the finally block so it cannot leak into
        // other tests.
        INTLTools.setCutoutObserver(result -> got[0] = result);
        try {
            INTLTools.loadDisplayCutoutData();
        } finally {
            INTLTools.setCutoutObserver(null);
        }
        // The callback carries method id 603 and return code 0; the JSON that the test expects
        // reports no cutout and an empty list of bounding rects.
        assertEquals(603, got[0].method_id_);
        assertEquals(0, got[0].ret_code_);
        JSONObject data = new JSONObject(got[0].extra_json_);
        assertFalse(data.getBoolean("has_cutout"));
        assertEquals(0, data.getJSONArray("bounding_rects").length());
    }

    /**
     * Each call replaces the INTL_V2_SIGN_ENABLE value with "1" or "0".
     */
    private static void setV2(boolean on) {
        HashMap<String, String> config = new HashMap<>();
        config.put("INTL_V2_SIGN_ENABLE", on ? "1" : "0");
        INTLConfig.setConfig(config);
    }

    /** A ZIP package with the given ZIP comment and/or a signing block holding the channel. */
    private File apk(String name, String comment, String channel) throws Exception {
        // The package holds a single three-byte entry; its content does not matter to the channel
        // lookup.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
            if (comment != null) {
                zip.setComment(comment);
            }
        }
        byte[] zipBytes = bytes.toByteArray();
        if (channel != null) {
            // The signing block is spliced in only after the ZIP has been written, because it has
            // to sit between the entry data and the central directory.
            zipBytes = withSigningBlock(zipBytes, channel.getBytes(StandardCharsets.UTF_8));
        }
        File file = tmp.newFile(name);
        Files.write(file.toPath(), zipBytes);
        return file;
    }

    /** Puts an APK Signing Block with one channel pair before the central directory. */
    private static byte[] withSigningBlock(byte[] zip, byte[] channel) {
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // This takes the End of Central Directory record to be the last 22 bytes of the file,
        // which holds only when there is no ZIP comment; apk() never passes both a comment and a
        // channel.
        int eocd = zip.length - 22;
        // Offset 16 in the EOCD record holds the start offset of the central directory.
        int centralDir = in.getInt(eocd + 16);
        // The block size counts the pair's length field (8), the id (4), the value, the trailing
        // size field (8) and the 16-byte magic; for an 8-byte channel that comes to 44, and the
        // leading size field brings the block to 52 bytes.
        long size = 8 + 4 + channel.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: size, pair length (id plus value), id, value, size again, then the APK Signing
        // Block magic.
        block.putLong(size).putLong(4 + channel.length).putInt(ApkChannelTool.CHANNEL_ID).put(channel)
                .putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the entry data, then the block, then the central directory and EOCD record, which
        // move forward by the length of the block.
        out.put(zip, 0, centralDir).put(block.array()).put(zip, centralDir, zip.length - centralDir);
        // The central directory moved, so the EOCD offset field is rewritten at its shifted
        // position; with a 52-byte block, both the field's position and its value grow by 52.
        out.putInt(eocd + block.capacity() + 16, centralDir + block.capacity());
        return out.array();
    }
}
