/*
 * Fetches metadata for one URL by running yt-dlp --dump-single-json on a background thread. It
 * reads a few fields out of the JSON text with regular expressions rather than a parser, then
 * loads a scaled thumbnail. The callback gets onStart first, then either onSuccess with the
 * MediaInfo and an icon that may be null, or onError.
 */
package com.elridor.downloader;

import com.elridor.model.MediaInfo;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class MediaExtractor {

    public interface ExtractCallback {
        void onStart();
        void onSuccess(MediaInfo info, ImageIcon thumbnail);
        void onError(String errorMessage);
    }

    /**
     * All callback calls come from the new thread, not the caller's.
     */
    public static void extractAsync(String url, ExtractCallback callback) {
        new Thread(() -> {
            if (callback != null) callback.onStart();
            
            try {
                String ytDlpPath = DependencyManager.getYtDlpPath();
                
                // Run process extracting metadata as JSON
                ProcessBuilder pb = new ProcessBuilder(
                        ytDlpPath, "--dump-single-json", "--no-playlist", "--no-warnings", url
                );
                // Output is merged so the pipe gets drained; --no-warnings keeps warning lines out
                // of the text parsed as JSON.
                pb.redirectErrorStream(true);
                
                Process process = pb.start();
                StringBuilder outputBuilder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which leaves the JSON intact
                        // because line breaks inside JSON strings are escaped.
                        outputBuilder.append(line);
                    }
                }

                int exitCode = process.waitFor();
                // Empty output counts as a failure even with exit code 0.
                if (exitCode != 0 || outputBuilder.length() == 0) {
                    if (callback != null) callback.onError("Medya bilgisi alınamadı (URL desteklenmiyor veya geçersiz).");
                    return;
                }

                String json = outputBuilder.toString();
                MediaInfo info = parseJsonMetadata(json, url);
                
                // Download Thumbnail Image
                ImageIcon thumbIcon = null;
                if (info.getThumbnailUrl() != null && !info.getThumbnailUrl().isEmpty()) {
                    try {
                        URL thumbUrl = new URL(info.getThumbnailUrl());
                        BufferedImage img = ImageIO.read(thumbUrl);
                        if (img != null) {
                            // Scaled to a fixed 240×135 (16:9), so other aspect ratios are
                            // stretched.
                            Image scaled = img.getScaledInstance(240, 135, Image.SCALE_SMOOTH);
                            thumbIcon = new ImageIcon(scaled);
                        }
                    } catch (Exception e) {
                        // Thumbnail is optional; failures leave it null
                    }
                }

                if (callback != null) callback.onSuccess(info, thumbIcon);

            } catch (Exception e) {
                if (callback != null) callback.onError("Hata: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Each field is the first match anywhere in the text, whatever its nesting; title and uploader
     * fall back to fixed text, and the others stay unset.
     */
    private static MediaInfo parseJsonMetadata(String json, String originalUrl) {
        MediaInfo info = new MediaInfo();
        info.setUrl(originalUrl);

        // Extract title
        Pattern titlePattern = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"");
        Matcher m = titlePattern.matcher(json);
        if (m.find()) {
            info.setTitle(unescapeJson(m.group(1)));
        } else {
            info.setTitle("Bilinmeyen Başlık");
        }

        // Extract uploader
        Pattern uploaderPattern = Pattern.compile("\"(uploader|channel|creator|artist)\"\\s*:\\s*\"([^\"]+)\"");
        m = uploaderPattern.matcher(json);
        if (m.find()) {
            info.setUploader(unescapeJson(m.group(2)));
        } else {
            info.setUploader("Origin Edge");
        }

        // Extract duration
        Pattern durationPattern = Pattern.compile("\"duration\"\\s*:\\s*([0-9.]+)");
        m = durationPattern.matcher(json);
        if (m.find()) {
            try {
                double sec = Double.parseDouble(m.group(1));
                info.setDurationSeconds((long) sec);
            } catch (Exception ignored) {}
        }

        // Extract thumbnail
        Pattern thumbPattern = Pattern.compile("\"thumbnail\"\\s*:\\s*\"(https?:[^\"]+)\"");
        m = thumbPattern.matcher(json);
        if (m.find()) {
            info.setThumbnailUrl(unescapeJson(m.group(1)));
        }

        // Extract description (short)
        Pattern descPattern = Pattern.compile("\"description\"\\s*:\\s*\"([^\"]{0,300})");
        m = descPattern.matcher(json);
        if (m.find()) {
            info.setDescription(unescapeJson(m.group(1)));
        }

        return info;
    }

    private static String unescapeJson(String input) {
        if (input == null) return "";
        // yt-dlp writes every non-ASCII character as a backslash-u escape
        input = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(input)
                .replaceAll(u -> String.valueOf((char) Integer.parseInt(u.group(1), 16)));
        return input.replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .replace("\\/", "/")
                    .replace("\\n", " ")
                    .replace("\\t", " ");
    }
}
