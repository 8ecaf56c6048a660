/*
 * Runs yt-dlp for one DownloadTask on a background thread and mirrors its output onto the task.
 * The command line is built from the task's format, quality, playlist and embed options plus tool
 * paths from DependencyManager. The merged output is then read line by line, and three patterns
 * turn lines into progress, speed, ETA, playlist position and output file. Status goes from
 * DOWNLOADING, possibly through PROCESSING, to COMPLETED or ERROR, while a task already marked
 * CANCELLED keeps that status when the process fails.
 */
package com.elridor.downloader;

import com.elridor.model.DownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadEngine {

    /**
     * Group 1 is the percent, group 3 the speed and group 4 the ETA, each optional after the
     * percent: "[download]  42.3% of ~ 10.50MiB at 1.20MiB/s ETA 00:07" gives 42.3, 1.20MiB/s and
     * 00:07.
     */
    private static final Pattern PROGRESS_PATTERN = Pattern.compile(
            "\\[download\\]\\s+([0-9.]+)\\%(?:\\s+of\\s+~?\\s*([0-9.]+[KMG]iB))?(?:\\s+at\\s+([0-9.]+[KMG]iB/s))?(?:\\s+ETA\\s+([0-9:]+))?");
    /**
     * Captures the item number and count; "[download] Downloading item 3 of 12" gives 3 and 12.
     */
    private static final Pattern PLAYLIST_PATTERN = Pattern.compile("\\[download\\]\\s+Downloading\\s+(?:video|item)\\s+(\\d+)\\s+of\\s+(\\d+)");
    /**
     * The lazy group and optional quotes strip surrounding quotes, so a Merger line ending in
     * "/x/a.mp4" in quotes gives /x/a.mp4; lines are trimmed first, so $ falls on the last visible
     * character.
     */
    private static final Pattern DEST_PATTERN = Pattern.compile("\\[(?:download|Merger|ExtractAudio)\\]\\s+(?:Destination:|Merging formats into)\\s+\"?(.+?)\"?$");

    /**
     * Returns at once; all task updates happen on the new thread.
     */
    public static void executeDownload(DownloadTask task) {
        new Thread(() -> {
            try {
                task.setStatus(DownloadTask.Status.DOWNLOADING);
                task.setProgress(0);
                
                String ytDlpPath = DependencyManager.getYtDlpPath();
                String ffmpegPath = DependencyManager.getFfmpegPath();

                List<String> command = new ArrayList<>();
                command.add(ytDlpPath);

                command.add("--no-warnings");
                command.add("--newline"); // Crucial for real-time process output parsing

                // When ffmpeg was found only on PATH, the path is the bare name, which is normally
                // absent under the working directory, so no location is passed and yt-dlp searches
                // for it itself; otherwise the containing directory, not the file, is passed.
                File ffmpegFile = new File(ffmpegPath);
                if (ffmpegFile.exists()) {
                    command.add("--ffmpeg-location");
                    command.add(ffmpegFile.getParentFile().getAbsolutePath());
                }

                File targetDir = new File(task.getTargetFolder());
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                // yt-dlp fills the %(...)s fields; playlist items get their index first so they
                // sort in order, as in "3 - Title.mp4".
                String template = task.isPlaylist() ? "%(playlist_index)s - %(title)s.%(ext)s" : "%(title)s.%(ext)s";
                command.add("-o");
                command.add(new File(targetDir, template).getAbsolutePath());

                // Apply format/quality logic
                String format = task.getFormat().toUpperCase();
                String quality = task.getQuality();

                // For these formats, audio is extracted and converted to the lowercased name, so
                // FLAC becomes flac.
                if (format.equals("MP3") || format.equals("M4A") || format.equals("FLAC") || format.equals("WAV") || format.equals("AAC") || format.equals("OPUS")) {
                    // Audio Only
                    command.add("-x");
                    command.add("--audio-format");
                    command.add(format.toLowerCase());
                    command.add("--audio-quality");
                    command.add("0"); // best audio quality
                } else {
                    // Video Format
                    if (quality.contains("4K") || quality.contains("2160p")) {
                        command.add("-f");
                        command.add("bestvideo[height<=2160][ext=mp4]+bestaudio[ext=m4a]/bestvideo+bestaudio/best");
                    } else if (quality.contains("1080p")) {
                        command.add("-f");
                        command.add("bestvideo[height<=1080][ext=mp4]+bestaudio[ext=m4a]/bestvideo[height<=1080]+bestaudio/best");
                    } else if (quality.contains("720p")) {
                        command.add("-f");
                        command.add("bestvideo[height<=720][ext=mp4]+bestaudio[ext=m4a]/bestvideo[height<=720]+bestaudio/best");
                    } else if (quality.contains("480p")) {
                        command.add("-f");
                        command.add("bestvideo[height<=480][ext=mp4]+bestaudio[ext=m4a]/bestvideo[height<=480]+bestaudio/best");
                    } else {
                        // Default / MP4 Standard
                        command.add("-f");
                        command.add("bestvideo[ext=mp4]+bestaudio[ext=m4a]/best[ext=mp4]/best");
                    }
                    command.add("--merge-output-format");
                    // Any other video format, such as WEBM, is merged into mp4.
                    command.add(format.toLowerCase().equals("mkv") ? "mkv" : "mp4");
                }

                // Playlist handling
                if (task.isPlaylist()) {
                    command.add("--yes-playlist");
                } else {
                    command.add("--no-playlist");
                }

                if (task.isEmbedThumbnail()) {
                    // yt-dlp can't embed a cover into WAV; the tags still go in
                    if (!format.equals("WAV")) command.add("--embed-thumbnail");
                    command.add("--add-metadata");
                }

                // Requests automatic subtitles in Turkish and English and embeds them into the
                // output.
                if (task.isEmbedSubtitles()) {
                    command.add("--write-auto-sub");
                    command.add("--sub-lang");
                    command.add("tr,en");
                    command.add("--embed-subs");
                }

                command.add(task.getUrl());

                ProcessBuilder pb = new ProcessBuilder(command);
                pb.directory(targetDir);
                // Merging stderr into stdout lets one reader see both errors and progress, and
                // keeps the child from stalling on a full, unread stderr pipe.
                pb.redirectErrorStream(true);

                Process process = pb.start();
                // Stored so code holding the task can reach the running process.
                task.setRunningProcess(process);

                String outputFile = null;

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        
                        // Parse download progress
                        Matcher progMatcher = PROGRESS_PATTERN.matcher(line);
                        // find searches anywhere in the line. The percent is truncated, so 42.9
                        // shows as 42, and a bad number is skipped without ending the loop.
                        if (progMatcher.find()) {
                            try {
                                float percentFloat = Float.parseFloat(progMatcher.group(1));
                                task.setProgress((int) percentFloat);
                                
                                String speed = progMatcher.group(3);
                                if (speed != null) task.setSpeedText(speed);
                                
                                String eta = progMatcher.group(4);
                                if (eta != null) task.setEtaText(eta);
                                
                            } catch (Exception ignored) {}
                        }

                        // Playlist item progress
                        Matcher playlistMatcher = PLAYLIST_PATTERN.matcher(line);
                        if (playlistMatcher.find()) {
                            String index = playlistMatcher.group(1);
                            String total = playlistMatcher.group(2);
                            // The counter title starts with "Parça", so the destination check
                            // below replaces it with the file name once one is known.
                            task.setTitle("Parça " + index + " / " + total + " indiriliyor...");
                        }

                        // Parse output location
                        Matcher destMatcher = DEST_PATTERN.matcher(line);
                        // Every destination line overwrites the output file, so the last one wins,
                        // such as the merged file after its parts.
                        if (destMatcher.find()) {
                            String filePath = destMatcher.group(1).trim();
                            File dest = new File(filePath);
                            task.setOutputFile(dest);
                            
                            // Extract proper filename if title is generic
                            if (task.getTitle().startsWith("Medya") || task.getTitle().startsWith("Parça")) {
                                task.setTitle(dest.getName());
                            }
                        }

                        // Post-processing markers switch the status to PROCESSING; later lines
                        // never set DOWNLOADING again.
                        if (line.contains("[ExtractAudio]") || line.contains("[Merger]") || line.contains("[EmbedThumbnail]")) {
                            task.setStatus(DownloadTask.Status.PROCESSING);
                        }
                    }
                }

                // The output is fully drained before waiting for the exit code.
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    // Forced to 100 because the last progress line may have reported less.
                    task.setProgress(100);
                    task.setFinishTime(System.currentTimeMillis());
                    task.setStatus(DownloadTask.Status.COMPLETED);
                } else {
                    // A cancelled task keeps its status
                    if (task.getStatus() != DownloadTask.Status.CANCELLED) {
                        task.setErrorMessage("İndirme başarısız (Hata Kodu: " + exitCode + ")");
                        task.setStatus(DownloadTask.Status.ERROR);
                    }
                }

            } catch (Exception e) {
                // Also covers failures such as pb.start throwing when the yt-dlp path cannot be
                // run.
                if (task.getStatus() != DownloadTask.Status.CANCELLED) {
                    task.setErrorMessage(e.getMessage());
                    task.setStatus(DownloadTask.Status.ERROR);
                }
            }
        }).start();
    }
}
