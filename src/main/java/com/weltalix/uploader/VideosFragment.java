/*
 * Lets the user record or pick a video, copies it into the app cache, uploads it to the server in
 * fragments of up to 8 MiB, and lists the server's videos as cards that can be sent back for
 * reprocessing. Choosing a video runs through the activity-result launcher, which stores the cache
 * copy in lastVideoFile; uploadVideo reads that field, splits the file, hashes each fragment with
 * SHA-256 and posts the fragments in order as multipart requests. Disk and network work runs on
 * plain background threads. Each thread checks isAdded before posting UI changes back through
 * runOnUiThread. A finished upload or a successful reprocess request reloads the list, which
 * rebuilds every card.
 */
package com.weltalix.uploader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout views are bound in onCreateView, so every method that touches them must run after the
 * view exists.
 */
public class VideosFragment extends BaseFragment {

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes per fragment, so a 20 MiB video becomes three fragments of
     * 8, 8 and 4 MiB. splitFile allocates one buffer of exactly this size.
     */
    private static final int CHUNK_SIZE = 8 * 1024 * 1024;

    private Button    recordBtn, pickBtn, uploadBtn;
    private ProgressBar progress;
    private TextView  uploadStatus, loadingText;
    private LinearLayout videoListContainer;

    /**
     * Cache copy of the most recently chosen video, null until the first copy succeeds. It is
     * written on the launcher's worker thread and read by uploadVideo.
     */
    private File lastVideoFile;

    // ── Launcher ──────────────────────────────────────────────────────────────

    private final ActivityResultLauncher<Intent> videoLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled capture or pick, or a result without a data Uri, is ignored, so the
            // current file and button states stay as they were.
            if (result.getResultCode() == android.app.Activity.RESULT_OK
                    && result.getData() != null
                    && result.getData().getData() != null) {
                Uri uri = result.getData().getData();
                uploadStatus.setText("Preparando video...");
                new Thread(() -> {
                    try {
                        // Copying runs off the UI thread, and lastVideoFile is set before the
                        // upload button is enabled. The copy it replaces is deleted.
                        File previous = lastVideoFile;
                        lastVideoFile = copyUriToCache(uri);
                        if (previous != null) previous.delete();
                        // requireActivity throws once the fragment is detached, so a copy that
                        // finishes after the user leaves is dropped silently.
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            uploadStatus.setText("Video listo: " + fmtBytes(lastVideoFile.length()));
                            uploadBtn.setEnabled(true);
                        });
                    } catch (Exception e) {
                        if (!isAdded()) return;
                        // A failed copy leaves the upload button in whatever state it had before.
                        requireActivity().runOnUiThread(() ->
                            uploadStatus.setText("Error: " + e.getMessage()));
                    }
                }).start();
            }
        });

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_videos, container, false);

        recordBtn          = v.findViewById(R.id.vidRecordButton);
        pickBtn            = v.findViewById(R.id.vidPickButton);
        uploadBtn          = v.findViewById(R.id.vidUploadButton);
        progress           = v.findViewById(R.id.vidProgress);
        uploadStatus       = v.findViewById(R.id.vidUploadStatus);
        videoListContainer = v.findViewById(R.id.videoListContainer);
        loadingText        = v.findViewById(R.id.videosLoadingText);

        recordBtn.setOnClickListener(x -> {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Passed as an extra to the camera app, which decides how to honour it.
            i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // The duration limit is given in seconds, so 600 caps a recording at ten minutes.
            i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 600);
            videoLauncher.launch(i);
        });

        // Picking from the gallery goes through the same launcher as recording, so both paths end
        // in copyUriToCache.
        pickBtn.setOnClickListener(x -> {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("video/*");
            videoLauncher.launch(i);
        });

        uploadBtn.setOnClickListener(x -> uploadVideo());

        // The list is fetched again each time the view is created, not only after an upload.
        loadVideos();

        return v;
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    private void uploadVideo() {
        // Does nothing if no video has been prepared yet or if the cache copy has been removed.
        if (lastVideoFile == null || !lastVideoFile.exists()) return;

        String vendorId  = getVendorId();
        String token     = getToken();

        // All three buttons stay disabled while fragments are sent, so a second upload cannot
        // start and lastVideoFile cannot be replaced mid-transfer.
        uploadBtn.setEnabled(false);
        recordBtn.setEnabled(false);
        pickBtn.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);

        new Thread(() -> {
            // Starts as an empty list so the finally block can still loop over it when splitFile
            // throws.
            List<File> chunks = new ArrayList<>();
            try {
                chunks = splitFile(lastVideoFile);
                int total = chunks.size();

                for (int i = 0; i < total; i++) {
                    File chunk = chunks.get(i);
                    // Fragments are hashed and sent one at a time, in index order. The first
                    // fragment that fails throws, ending the loop without sending the rest.
                    String checksum = sha256(chunk);
                    uploadChunk(getServerUrl() + "/api/v1/video/upload", vendorId, i, total, chunk, checksum, token);
                    // Float division before the cast: with 3 fragments, after the first one (1 ×
                    // 100.0 / 3) = 33.3 gives 33%, and after the third it gives 100%.
                    int pct = (int) ((i + 1) * 100.0F / total);
                    // pct and cur are fresh locals on each pass, so each posted runnable shows its
                    // own fragment number.
                    int cur = i + 1;
                    // If the fragment is detached, the loop stops here. The finally block still
                    // deletes every fragment file.
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(() -> {
                        progress.setProgress(pct);
                        uploadStatus.setText("Parte " + cur + "/" + total + " subida");
                    });
                }

                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    uploadStatus.setText("✅ Video subido. Procesando en segundo plano...");
                    // The upload button stays off after success. Only the launcher enables it
                    // again, once a new video has been copied.
                    uploadBtn.setEnabled(false);
                    recordBtn.setEnabled(true);
                    pickBtn.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    loadVideos();
                });

            } catch (Exception e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    uploadStatus.setText("Error: " + e.getMessage());
                    // Re-enabled so the same file can be retried. A retry splits the file again
                    // and starts from fragment 0.
                    uploadBtn.setEnabled(true);
                    recordBtn.setEnabled(true);
                    pickBtn.setEnabled(true);
                    progress.setVisibility(View.GONE);
                });
            } finally {
                // Fragment files are needed only while they are sent, whatever the outcome.
                for (File chunk : chunks) chunk.delete();
            }
        }).start();
    }

    // ── Load video list ───────────────────────────────────────────────────────

    private void loadVideos() {
        loadingText.setText("Cargando videos...");
        loadingText.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                String resp = httpGet(getServerUrl() + "/api/v1/videos");
                JSONObject j = new JSONObject(resp);
                // The response is parsed before this check, so malformed JSON reaches the catch
                // block even if the fragment is still attached.
                if (!isAdded()) return;

                // A missing "success" key counts as failure.
                if (!j.optBoolean("success", false)) {
                    requireActivity().runOnUiThread(() ->
                        loadingText.setText("Error al cargar videos."));
                    return;
                }

                JSONArray videos = j.getJSONArray("data");
                requireActivity().runOnUiThread(() -> {
                    // Checked again inside the runnable because the fragment can detach between
                    // posting and running.
                    if (!isAdded()) return;
                    loadingText.setVisibility(View.GONE);
                    // Clearing first means repeated loads replace the list instead of adding cards
                    // again.
                    videoListContainer.removeAllViews();

                    if (videos.length() == 0) {
                        TextView empty = new TextView(requireContext());
                        empty.setText("Aún no tienes videos. Graba o sube el primero.");
                        empty.setPadding(0, 40, 0, 0);
                        empty.setTextColor(0xFF888888);
                        videoListContainer.addView(empty);
                        return;
                    }

                    for (int i = 0; i < videos.length(); i++) {
                        // A card that fails to build is skipped, and the remaining videos are
                        // still shown.
                        try {
                            JSONObject v = videos.getJSONObject(i);
                            videoListContainer.addView(buildVideoCard(v));
                        } catch (Exception ignored) {}
                    }
                });

            } catch (Exception e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() ->
                    loadingText.setText("Error: " + e.getMessage()));
            }
        }).start();
    }

    // ── Video card builder ────────────────────────────────────────────────────

    private View buildVideoCard(JSONObject v) throws Exception {
        String id        = v.optString("id", "");
        String status    = v.optString("status", "");
        String filename  = v.optString("original_filename", "video");
        long   size      = v.optLong("file_size", 0);
        // Swaps "T" for a space and keeps the first 16 characters, which is the date plus hours
        // and minutes for an ISO-style timestamp. The replace keeps the length the same, so the
        // Math.min bound on the original string also guards shorter values.
        String created   = v.optString("created_at", "").replace("T", " ").substring(0, Math.min(16, v.optString("created_at","").length()));
        int    faces     = v.optInt("faces_detected", 0);
        long   procMs    = v.optLong("processing_time_ms", 0);
        String errorMsg  = v.optString("error_message", "");

        // When there is no detection_summary object, classes is null and detCount is 0, so the
        // detections line is skipped.
        JSONObject summary = v.optJSONObject("detection_summary");
        JSONArray  classes = summary != null ? summary.optJSONArray("classes") : null;
        int  detCount = summary != null ? summary.optInt("count", 0) : 0;

        // Card container
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFFFFFFFF);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(8);
        card.setLayoutParams(clp);

        // Status badge + filename row
        LinearLayout topRow = new LinearLayout(requireContext());
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView badge = new TextView(requireContext());
        badge.setText(statusLabel(status));
        badge.setTextSize(10);
        badge.setTextColor(0xFFFFFFFF);
        badge.setBackgroundColor(statusColor(status));
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.rightMargin = dp(8);
        badge.setLayoutParams(blp);
        topRow.addView(badge);

        TextView filenameView = new TextView(requireContext());
        // Names longer than 30 characters are cut to 30 with an ellipsis added, so a 31-character
        // name shows its first 30 characters plus "…".
        String displayName = filename.length() > 30 ? filename.substring(0, 30) + "…" : filename;
        filenameView.setText(displayName);
        filenameView.setTypeface(null, android.graphics.Typeface.BOLD);
        filenameView.setTextSize(13);
        filenameView.setTextColor(0xFF111111);
        topRow.addView(filenameView);
        card.addView(topRow);

        // Metadata line
        StringBuilder meta = new StringBuilder();
        meta.append(created).append("  ·  ").append(fmtBytes(size));
        // Milliseconds are turned into seconds with one decimal, for example 1500 ms becomes
        // "1.5s". Zero, meaning no value was given, leaves this part out.
        if (procMs > 0) meta.append("  ·  ").append(String.format("%.1fs", procMs / 1000.0));
        if (faces > 0)  meta.append("  ·  ").append(faces).append(" cara(s) difuminada(s)");

        TextView metaView = new TextView(requireContext());
        metaView.setText(meta.toString());
        metaView.setTextSize(11);
        metaView.setTextColor(0xFF888888);
        metaView.setPadding(0, dp(4), 0, 0);
        card.addView(metaView);

        // Error reason (only if present)
        if (!errorMsg.isEmpty()) {
            TextView errView = new TextView(requireContext());
            errView.setText("Error: " + errorMsg);
            errView.setTextSize(11);
            errView.setTextColor(0xFFCC0000);
            card.addView(errView);
        }

        // Detections summary (only if there are detections)
        if (detCount > 0 && classes != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("🔍 ").append(detCount).append(" detecciones: ");
            // Shows at most five class labels. With seven classes, the text lists five and then
            // adds " +2 más".
            for (int i = 0; i < classes.length() && i < 5; i++) {
                if (i > 0) sb.append(", ");
                sb.append(classLabel(classes.getString(i)));
            }
            if (classes.length() > 5) sb.append(" +").append(classes.length() - 5).append(" más");

            TextView detView = new TextView(requireContext());
            detView.setText(sb.toString());
            detView.setTextSize(12);
            detView.setTextColor(0xFF16A34A);
            detView.setPadding(0, dp(4), 0, 0);
            card.addView(detView);
        }

        // Reprocess button — show for completed or failed videos
        if ("completed".equals(status) || "failed".equals(status)) {
            Button reprocessBtn = new Button(requireContext());
            reprocessBtn.setText("🔄 Reprocesar con IA");
            reprocessBtn.setTextSize(11);
            reprocessBtn.getBackground().setTint(0xFF1D4ED8);
            reprocessBtn.setTextColor(0xFFFFFFFF);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
            btnLp.topMargin = dp(6);
            reprocessBtn.setLayoutParams(btnLp);
            // The video id is captured when the card is built. If the JSON had no id, it is the
            // empty string.
            reprocessBtn.setOnClickListener(x -> reprocess(id, reprocessBtn));
            card.addView(reprocessBtn);
        }

        return card;
    }

    // ── Reprocess ─────────────────────────────────────────────────────────────

    private void reprocess(String videoId, Button btn) {
        // Disabled at once so repeated taps don't send duplicate requests while this one is in
        // flight.
        btn.setEnabled(false);
        btn.setText("Enviando...");
        new Thread(() -> {
            try {
                String resp = httpPost(
                    getServerUrl() + "/api/v1/video/" + videoId + "/reprocess",
                    "{}");
                JSONObject j = new JSONObject(resp);
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (j.optBoolean("success", false)) {
                        // On success the button is not restored, because the reload replaces this
                        // card and its button.
                        loadVideos();   // refresh list to show new status
                    } else {
                        btn.setEnabled(true);
                        btn.setText("🔄 Reprocesar con IA");
                    }
                });
            } catch (Exception e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    btn.setEnabled(true);
                    btn.setText("🔄 Reprocesar con IA");
                });
            }
        }).start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void uploadChunk(String serverUrl, String vendorId,
                              int index, int total, File file,
                              String checksum, String token) throws Exception {
        // The current time in milliseconds makes the boundary string differ between requests.
        String boundary = "----WeltalixBoundary" + System.currentTimeMillis();
        // vendorId and checksum are URL-encoded. The index and total are plain ints, so they need
        // no encoding.
        String query = "vendor_id=" + URLEncoder.encode(vendorId, "UTF-8")
            + "&fragment_index="      + index
            + "&total_fragments="     + total
            + "&checksum="            + URLEncoder.encode(checksum, "UTF-8");

        URL url = new URL(serverUrl + "?" + query);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Allows 30 s to connect and 120 s to read the response for each fragment.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // The body is one multipart part named "file" holding the fragment bytes, followed by the
        // closing boundary with its trailing "--". The stream closes before getResponseCode is
        // called.
        try (OutputStream out = conn.getOutputStream()) {
            writeText(out, "--" + boundary + "\r\n");
            writeText(out, "Content-Disposition: form-data; name=\"file\"; filename=\""
                + file.getName() + "\"\r\n");
            writeText(out, "Content-Type: video/mp4\r\n\r\n");
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                // A full 8 MiB fragment is streamed in chunks of up to 512 KiB.
                byte[] buf = new byte[512 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
            }
            writeText(out, "\r\n--" + boundary + "--\r\n");
        }

        // A 401 is reported as an expired session, and every other status outside 200–299 as a
        // generic HTTP error. Either one aborts the upload loop in the caller.
        int code = conn.getResponseCode();
        conn.disconnect();
        if (code == 401) throw new RuntimeException("Sesión expirada (401).");
        if (code < 200 || code >= 300) throw new RuntimeException("Error HTTP " + code);
    }

    /**
     * Each read writes a fragment of up to CHUNK_SIZE bytes, numbered from 0 in read order. An
     * empty source yields an empty list, and then no request is sent.
     */
    private List<File> splitFile(File source) throws Exception {
        List<File> chunks = new ArrayList<>();
        byte[] buffer = new byte[CHUNK_SIZE];
        // A random prefix keeps the fragment names of separate uploads from clashing in the cache
        // directory.
        String id = UUID.randomUUID().toString();
        int index = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                // requireContext throws if the fragment detaches during the split, and the upload
                // then ends in its catch block.
                File chunk = new File(requireContext().getCacheDir(),
                    id + "_frag_" + index + ".mp4");
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(chunk))) {
                    out.write(buffer, 0, read);
                }
                chunks.add(chunk);
                index++;
            }
        }
        return chunks;
    }

    private File copyUriToCache(Uri uri) throws Exception {
        // Named by the current time, so each pick gets a separate cache file. The launcher deletes
        // the file it replaces.
        File out = new File(requireContext().getCacheDir(),
            "video_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            byte[] buf = new byte[1024 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) os.write(buf, 0, read);
        }
        return out;
    }

    private String sha256(File file) throws Exception {
        // Hashes the file in 1 MiB reads, so a fragment is never held whole in memory.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buf = new byte[1024 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) digest.update(buf, 0, read);
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        // The result is 32 digest bytes written as 64 lowercase hex characters. A negative byte
        // such as -1 is formatted as "ff".
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void writeText(OutputStream out, String s) throws Exception {
        // Multipart headers and boundaries are written as UTF-8 bytes into the same stream as the
        // raw video data.
        out.write(s.getBytes("UTF-8"));
    }

    /**
     * Unknown status strings are shown as they are.
     */
    private String statusLabel(String s) {
        switch (s) {
            case "uploading":  return "Subiendo";
            case "processing": return "Procesando";
            case "completed":  return "Completado";
            case "failed":     return "Error";
            default:           return s;
        }
    }

    /**
     * Any status not listed falls back to the default badge color.
     */
    private int statusColor(String s) {
        switch (s) {
            case "completed":  return 0xFF16A34A;
            case "processing": return 0xFFD97706;
            case "failed":     return 0xFFDC2626;
            case "uploading":  return 0xFF1D4ED8;
            default:           return 0xFF6B7280;
        }
    }

    /**
     * Unlisted class names are shown with underscores turned into spaces, so "ice_cream" becomes
     * "ice cream".
     */
    private String classLabel(String cls) {
        switch (cls) {
            case "banana":     return "🍌 Plátano";
            case "apple":      return "🍎 Manzana";
            case "orange":     return "🍊 Naranja";
            case "broccoli":   return "🥦 Brócoli";
            case "carrot":     return "🥕 Zanahoria";
            case "hot_dog":    return "🌭 Hot Dog";
            case "pizza":      return "🍕 Pizza";
            case "donut":      return "🍩 Dona";
            case "cake":       return "🎂 Pastel";
            case "sandwich":   return "🥪 Torta";
            case "bottle":     return "🍶 Botella";
            case "cup":        return "🥤 Vaso";
            case "bowl":       return "🥣 Tazón";
            default:           return cls.replace("_", " ");
        }
    }

    private String fmtBytes(long b) {
        // Zero or negative sizes, including a missing file_size, show a dash.
        if (b <= 0)           return "—";
        // Integer division truncates, so 1536 bytes shows "1 KB" and 500 bytes shows "0 KB".
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        // From 1 MiB up, sizes get one decimal, so 5,242,880 bytes shows "5.0 MB".
        return String.format("%.1f MB", b / (1024.0 * 1024));
    }

    private int dp(int value) {
        // Scales by the screen density and rounds. At density 2.0, dp(12) is 24 px; at 1.5, dp(6)
        // is 9 px.
        return Math.round(value * requireContext().getResources().getDisplayMetrics().density);
    }

}
