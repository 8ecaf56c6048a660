/*
 * Finds the yt-dlp and ffmpeg executables and fetches whichever is missing. Each get*Path method
 * prefers a copy in the bin directory, then asks the shell whether the bare command is on PATH,
 * and the has* methods build on them. checkAndDownload works on its own thread. It streams each
 * missing tool through downloadFile into a .part file that is renamed once the stream ends, and
 * unpacks ffmpeg's archive with unzip. It reports progress to a ProgressCallback in bands of 10–50
 * for yt-dlp and 55–90 for ffmpeg.
 */
package com.elridor.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DependencyManager {

    /**
     * Receives progress, completion and failure from checkAndDownload; every call comes from its
     * worker thread, so UI code should move updates onto its own thread.
     */
    public interface ProgressCallback {
        void onProgress(String message, int percentage);
        void onComplete();
        void onError(String errorMessage);
    }

    /**
     * A relative path, so it resolves against the process working directory; lookups and downloads
     * agree only while that directory stays the same.
     */
    public static final String BIN_DIR = "bin";
    
    /**
     * Picked in checkAndDownload by testing Windows first, then Mac; every other OS gets the Linux
     * build.
     */
    private static final String YTDLP_WIN = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp.exe";
    private static final String YTDLP_LINUX = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp";
    private static final String YTDLP_MAC = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp_macos";

    /**
     * Zip archives that unzip extracts into BIN_DIR; getFfmpegPath and the check after extraction
     * look for the binary directly in BIN_DIR.
     */
    private static final String FFMPEG_WIN = "https://github.com/ffbinaries/ffbinaries-prebuilt/releases/download/v4.4.1/ffmpeg-4.4.1-windows-64.zip";
    private static final String FFMPEG_LINUX = "https://github.com/ffbinaries/ffbinaries-prebuilt/releases/download/v4.4.1/ffmpeg-4.4.1-linux-64.zip";
    private static final String FFMPEG_MAC = "https://github.com/ffbinaries/ffbinaries-prebuilt/releases/download/v4.4.1/ffmpeg-4.4.1-osx-64.zip";

    /**
     * Substring tests on the lowercased os.name; if the property is missing, the default "" makes
     * all three return false.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    public static boolean isLinux() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("nux") || os.contains("nix");
    }

    /**
     * Returns the bin copy's absolute path when it exists and is runnable; through the && order,
     * setExecutable is tried only after canExecute fails. Failing that, it returns the bare name
     * when where/which finds it, so the OS resolves it at launch, or else the bin path even though
     * nothing is there yet.
     */
    public static String getYtDlpPath() {
        String exeName = isWindows() ? "yt-dlp.exe" : "yt-dlp";
        File localFile = new File(BIN_DIR, exeName);
        if (localFile.exists() && (isWindows() || localFile.canExecute() || localFile.setExecutable(true))) {
            return localFile.getAbsolutePath();
        }

        // Try system PATH
        boolean inPath = false;
        try {
            String[] cmd;
            if (isWindows()) {
                cmd = new String[]{"cmd.exe", "/c", "where yt-dlp"};
            } else {
                cmd = new String[]{"sh", "-c", "which yt-dlp"};
            }
            Process p = Runtime.getRuntime().exec(cmd);
            // exitValue throws IllegalThreadStateException while the process still runs, so
            // waitFor must come first.
            p.waitFor();
            if (p.exitValue() == 0) {
                inPath = true;
            }
        } catch (Exception e) {}

        return inPath ? "yt-dlp" : localFile.getAbsolutePath();
    }

    /**
     * Same lookup as getYtDlpPath, for ffmpeg: bin copy first, then PATH, else the
     * not-yet-existing bin path.
     */
    public static String getFfmpegPath() {
        String exeName = isWindows() ? "ffmpeg.exe" : "ffmpeg";
        File localFile = new File(BIN_DIR, exeName);
        if (localFile.exists() && (isWindows() || localFile.canExecute() || localFile.setExecutable(true))) {
            return localFile.getAbsolutePath();
        }

        // Try system PATH
        boolean inPath = false;
        try {
            String[] cmd;
            if (isWindows()) {
                cmd = new String[]{"cmd.exe", "/c", "where ffmpeg"};
            } else {
                cmd = new String[]{"sh", "-c", "which ffmpeg"};
            }
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
            if (p.exitValue() == 0) {
                inPath = true;
            }
        } catch (Exception e) {}

        return inPath ? "ffmpeg" : localFile.getAbsolutePath();
    }

    /**
     * On a PATH-only install the path is the bare "yt-dlp", which as a File resolves under the
     * working directory and normally does not exist, so the PATH probe runs a second time.
     */
    public static boolean hasYtDlp() {
        String path = getYtDlpPath();
        if (new File(path).exists()) {
            return true;
        }
        // Check system environment variable path
        return canExecuteCommand(isWindows() ? "where yt-dlp" : "which yt-dlp");
    }

    public static boolean hasFfmpeg() {
        String path = getFfmpegPath();
        if (new File(path).exists()) {
            return true;
        }
        return canExecuteCommand(isWindows() ? "where ffmpeg" : "which ffmpeg");
    }

    /**
     * Runs the command through cmd.exe or sh so where and which behave as at a prompt; the result
     * is true only for exit code 0, and any exception gives false.
     */
    private static boolean canExecuteCommand(String command) {
        try {
            ProcessBuilder pb;
            if (isWindows()) {
                pb = new ProcessBuilder("cmd.exe", "/c", command);
            } else {
                pb = new ProcessBuilder("sh", "-c", command);
            }
            Process p = pb.start();
            int exitCode = p.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns at once; the thread installs yt-dlp, then ffmpeg. The first exception skips the
     * remaining steps and goes to onError, so onComplete follows only when both tools are present.
     * A null callback silences all reports.
     */
    public static void checkAndDownload(ProgressCallback callback) {
        new Thread(() -> {
            try {
                File binDir = new File(BIN_DIR);
                // The mkdirs result is not checked; if it fails, opening the .part file throws and
                // the error reaches onError.
                if (!binDir.exists()) {
                    binDir.mkdirs();
                }

                if (!hasYtDlp()) {
                    if (callback != null) callback.onProgress("yt-dlp indiriliyor...", 10);
                    String urlStr = isWindows() ? YTDLP_WIN : (isMac() ? YTDLP_MAC : YTDLP_LINUX);
                    String fileName = isWindows() ? "yt-dlp.exe" : "yt-dlp";
                    String destPath = new File(BIN_DIR, fileName).getAbsolutePath();
                    
                    // Maps the download percent into 10–50: 50% gives 10 + 20 = 30, and 100% gives
                    // 50.
                    downloadFile(urlStr, destPath, (msg, percent) -> {
                        if (callback != null) callback.onProgress("yt-dlp indiriliyor: " + msg, 10 + (int)(percent * 0.4));
                    });
                    
                    File dl = new File(destPath);
                    // The downloaded file has no execute bit on Unix-like systems, so it is set
                    // after the rename.
                    if (!isWindows() && dl.exists()) {
                        dl.setExecutable(true);
                    }
                }

                if (!hasFfmpeg()) {
                    if (callback != null) callback.onProgress("FFmpeg indiriliyor ve kuruluyor...", 55);
                    String urlStr;
                    if (isWindows()) urlStr = FFMPEG_WIN;
                    else if (isMac()) urlStr = FFMPEG_MAC;
                    else urlStr = FFMPEG_LINUX;

                    String zipDest = new File(BIN_DIR, "ffmpeg_temp.zip").getAbsolutePath();
                    
                    // Maps into 55–90: 40% gives 55 + 14 = 69, and 100% gives 90.
                    downloadFile(urlStr, zipDest, (msg, percent) -> {
                        if (callback != null) callback.onProgress("FFmpeg indiriliyor: " + msg, 55 + (int)(percent * 0.35));
                    });

                    if (callback != null) callback.onProgress("FFmpeg paket açılıyor...", 90);
                    // If extraction throws, the delete below is skipped and the archive stays in
                    // BIN_DIR.
                    unzip(zipDest, BIN_DIR);
                    new File(zipDest).delete();

                    File finalizedFfmpeg = new File(BIN_DIR, isWindows() ? "ffmpeg.exe" : "ffmpeg");
                    if (!isWindows() && finalizedFfmpeg.exists()) {
                        finalizedFfmpeg.setExecutable(true);
                    }
                }

                if (callback != null) {
                    callback.onProgress("Bağımlılıklar hazır!", 100);
                    callback.onComplete();
                }
            } catch (Exception e) {
                if (callback != null) callback.onError("Bağımlılık yükleme hatası: " + e.getMessage());
            }
        }).start();
    }

    @FunctionalInterface
    private interface DownloadProgressCallback {
        void onProgress(String msg, int percent);
    }

    /**
     * HttpURLConnection follows same-protocol redirects by itself. A redirect status that still
     * comes back, such as a switch between http and https, is followed here by recursing on the
     * Location header with the same destination and callback.
     */
    private static void downloadFile(String urlStr, String destPath, DownloadProgressCallback callback) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
        con.setRequestProperty("User-Agent", "Elridor-Desktop/2.0");
        con.setInstanceFollowRedirects(true);
        con.connect();

        int status = con.getResponseCode();
        if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == 307 || status == 308) {
            String newUrl = con.getHeaderField("Location");
            con.disconnect();
            downloadFile(newUrl, destPath, callback);
            return;
        }

        // This is -1 when the server sends no length; then no progress is reported and the size
        // check below is skipped.
        long totalBytes = con.getContentLengthLong();
        long downloadedBytes = 0;

        // Bytes go to a .part file; the rename to the name the lookups test happens only after the
        // stream ends without error.
        File partFile = new File(destPath + ".part");
        try (InputStream is = con.getInputStream();
             FileOutputStream fos = new FileOutputStream(partFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;
                if (callback != null && totalBytes > 0) {
                    // Multiplying in long before dividing avoids int overflow on large files:
                    // 5,000,000 of 20,000,000 bytes gives 25.
                    int percent = (int) (downloadedBytes * 100 / totalBytes);
                    // Sizes are in MiB, so 5,242,880 bytes prints as 5.0; the decimal separator
                    // follows the default locale.
                    String sizeInfo = String.format("%.1f / %.1f MB", 
                        downloadedBytes / (1024.0 * 1024.0), 
                        totalBytes / (1024.0 * 1024.0));
                    callback.onProgress(sizeInfo, percent);
                }
            }
        } finally {
            con.disconnect();
        }
        // A dropped connection ends the stream early; only a whole file takes the final name
        if (totalBytes > 0 && downloadedBytes != totalBytes) {
            partFile.delete();
            throw new IOException("İndirme yarıda kesildi (" + downloadedBytes + " / " + totalBytes + " bayt)");
        }
        Files.move(partFile.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Extracts each entry under destDirectory using its stored relative name. Directory entries
     * are created with mkdirs, and files are copied and, off Windows, marked executable.
     */
    private static void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                File filePath = new File(destDirectory, entry.getName());
                if (!entry.isDirectory()) {
                    // ZipInputStream reports end of stream at the current entry's boundary, so
                    // Files.copy reads exactly this entry.
                    Files.copy(zipIn, filePath.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    if (!isWindows()) {
                        filePath.setExecutable(true);
                    }
                } else {
                    filePath.mkdirs();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }
}
