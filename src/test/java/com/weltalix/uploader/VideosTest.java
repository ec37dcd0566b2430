/*
 * Robolectric tests of the videos tab. A video file is written to the public movies folder and
 * handed back through a faked ACTION_PICK result. The tests then check the app's cached copy, the
 * status texts, the progress bar and the fragment files. Uploads, listing and reprocessing are
 * checked against the in-memory server, through its HTTP API and through videoBytes.
 */
package com.weltalix.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Pick a video, upload it in fragments, list and reprocess videos. */
public class VideosTest extends AppTestBase {

    /**
     * This is the label of the reprocess button. The list tests expect it as the last text line of
     * a card, and expect it to disappear once the status leaves completed.
     */
    private static final String REPROCESS = "🔄 Reprocesar con IA";

    /** Picks a video of the given bytes from the gallery, which answers with a file Uri. */
    private static void pick(VendorActivity a, byte[] bytes) throws Exception {
        // Every pick reuses the same file name, so a second pick overwrites the first file on
        // disk.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "feria.mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        click(a, R.id.vidPickButton);
        // The pick button must start an activity for result. getNextStartedActivityForResult
        // consumes that request, so each pick sees its own intent.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        // Answers that same intent with RESULT_OK and a file Uri, as the gallery would.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The upload button is only enabled once the app has handled the picked file, so the test
        // waits for it instead of asserting at once.
        await(() -> a.findViewById(R.id.vidUploadButton).isEnabled());
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n makes the bytes repeatable for each size, and two different sizes
        // give different contents.
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void pickedVideoIsCopiedAndEnablesUpload() throws Exception {
        VendorActivity a = hub();
        click(a, R.id.nav_videos);
        // A 1 KiB pick is followed by a second pick of 3 << 19 = 1,572,864 bytes, which the status
        // shows as 1,572,864 / 1,048,576 = 1.5 MB. Only one video_ copy may remain afterwards, so
        // the second pick must replace the first copy.
        pick(a, bytes(1 << 10));
        byte[] video = bytes(3 << 19);
        pick(a, video);
        await(() -> text(a, R.id.vidUploadStatus).equals("Video listo: 1.5 MB"));
        File[] copies = a.getCacheDir().listFiles((d, name) -> name.startsWith("video_"));
        assertEquals(1, copies.length);
        assertArrayEquals(video, Files.readAllBytes(copies[0].toPath()));
    }

    @Test
    public void uploadGoesInCheckedFragmentsJoinedOnServer() throws Exception {
        VendorActivity a = hub();
        click(a, R.id.nav_videos);
        // (8 << 20) + 4096 is 8 MiB plus 4 KiB. The two "Parte" messages expected below mean the
        // app must split this into exactly two fragments.
        byte[] video = bytes((8 << 20) + 4096);
        pick(a, video);
        List<String> shown = new ArrayList<>();
        ((TextView) a.findViewById(R.id.vidUploadStatus)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int b, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int b, int c, int d) {}
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        click(a, R.id.vidUploadButton);
        // The test waits for both the hidden loading text and the ✅ status, so the app's list
        // reload has finished before the server is queried.
        await(() -> !a.findViewById(R.id.videosLoadingText).isShown() && text(a, R.id.vidUploadStatus).startsWith("✅"));
        assertEquals("[Parte 1/2 subida, Parte 2/2 subida, ✅ Video subido. Procesando en segundo plano...]",
            shown.toString());
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.vidProgress)).getProgress());
        JSONArray videos = call("GET", "/api/v1/videos", null).getJSONArray("data");
        assertEquals(1, videos.length());
        // The server joins fragments in index order, so equal bytes show that the split and the
        // per-fragment checksums were right.
        assertArrayEquals(video, server.videoBytes(videos.getJSONObject(0).getString("id")));
        // No fragment file may be left in the cache once the upload has finished.
        assertEquals(0, a.getCacheDir().listFiles((d, name) -> name.contains("_frag_")).length);
    }

    /** Opens the videos tab after a 5 MiB video went to the stand-in in one fragment. */
    private ViewGroup listedVideo() throws Exception {
        VendorActivity a = hub();
        byte[] data = bytes(5 << 20);
        // This is the lower-case hex SHA-256 of the whole payload, zero-padded to 64 digits
        // because BigInteger drops leading zeros. The server compares it with the bytes of the
        // file part.
        String sum = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        // With fragment_index=0 and total_fragments=1, this single request makes the server join
        // and store the video at once, without going through the app's upload path.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v1/video/upload?vendor_id="
            + vendorId + "&fragment_index=0&total_fragments=1&checksum=" + sum).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + access);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0undary");
        try (OutputStream out = c.getOutputStream()) {
            // The part must be named "file". Its filename is what the list later shows as the
            // video's name.
            out.write(("--B0undary\r\nContent-Disposition: form-data; name=\"file\"; "
                + "filename=\"tianguis_domingo.mp4\"\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write("\r\n--B0undary--\r\n".getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        click(a, R.id.nav_videos);
        // Waits for the list load to end before the card views are read.
        await(() -> a.findViewById(R.id.videosLoadingText).getVisibility() == View.GONE);
        return a.findViewById(R.id.videoListContainer);
    }

    @Test
    public void listShowsUploadedVideoWithStatusAndSize() throws Exception {
        String list = screen(listedVideo());
        // The card shows the status first, then the original filename. 5 << 20 bytes is shown as
        // 5.0 MB.
        assertTrue(list, list.startsWith("Completado\ntianguis_domingo.mp4\n"));
        assertTrue(list, list.contains("  ·  5.0 MB"));
        assertTrue(list, list.endsWith("\n" + REPROCESS + "\n"));
    }

    @Test
    public void reprocessChangesStatusOnServerAndReloadsList() throws Exception {
        ViewGroup list = listedVideo();
        ViewGroup card = (ViewGroup) list.getChildAt(0);
        // The reprocess button is the card's last child.
        card.getChildAt(card.getChildCount() - 1).performClick();
        // The card can only show Procesando after the app reloads the list following the call.
        await(() -> screen(list).startsWith("Procesando\n"));
        assertFalse(screen(list).contains(REPROCESS));
        // The status must change on the server too, not just on the card.
        assertEquals("processing",
            call("GET", "/api/v1/videos", null).getJSONArray("data").getJSONObject(0).getString("status"));
    }
}
