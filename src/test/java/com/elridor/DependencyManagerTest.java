package com.elridor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elridor.downloader.DependencyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fetching yt-dlp and ffmpeg into bin/ from the release server stand-in in stubs/. */
class DependencyManagerTest {

    /** The child JVM: starts the fetch as MainFrame does and prints what the callback reports. */
    public static void main(String[] args) {
        DependencyManager.checkAndDownload(new DependencyManager.ProgressCallback() {
            @Override
            public void onProgress(String message, int percentage) {
                System.out.println(percentage + " " + message);
            }

            @Override
            public void onComplete() {
                System.out.println("onComplete");
            }

            @Override
            public void onError(String errorMessage) {
                System.out.println("onError " + errorMessage);
            }
        });
    }

    @Test
    void missingToolsAreFetchedIntoBin(@TempDir Path work, @TempDir Path app) throws Exception {
        Process server = new ProcessBuilder("bash", "stubs/release-server/start.sh", work.toString())
                .redirectErrorStream(true).start();
        try {
            BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
            String options = null;
            String line;
            while ((line = serverOut.readLine()) != null && !line.startsWith("Serving")) {
                if (line.startsWith("-D")) options = line;
            }
            assertNotNull(line, "the release server did not start");

            // No sh on PATH, so the look-ups for installed tools fail as on a machine without them
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                    "-Dsun.stdout.encoding=UTF-8"));
            command.addAll(List.of(options.split(" ")));
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), DependencyManagerTest.class.getName()));
            ProcessBuilder child = new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true);
            child.environment().put("PATH", "/nonexistent");
            Process fetch = child.start();
            String report = new String(fetch.getInputStream().readAllBytes(), UTF_8);
            fetch.waitFor();

            assertTrue(report.endsWith("100 Bağımlılıklar hazır!\nonComplete\n"), report);
            assertEquals(0, new ProcessBuilder(app.resolve("bin/yt-dlp").toString(), "--version").start().waitFor());
            assertEquals(0, new ProcessBuilder(app.resolve("bin/ffmpeg").toString(), "-version").start().waitFor());
            assertFalse(Files.exists(app.resolve("bin/ffmpeg_temp.zip")));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}
