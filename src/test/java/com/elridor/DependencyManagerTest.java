/*
 * Tests the tool fetch end to end. A script starts a local HTTPS release server and prints the JVM
 * options the fetch needs. A child JVM, started in a temporary app folder, then runs main here and
 * prints what the callback reports. One test checks that both tools land in bin/ and run. The
 * other swaps in a server that cuts every file short and checks that only an error is reported and
 * no yt-dlp is left behind.
 */
package com.elridor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elridor.downloader.DependencyManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fetching yt-dlp and ffmpeg into bin/ from the release server stand-in in stubs/. */
class DependencyManagerTest {

    /** The child JVM: starts the fetch as MainFrame does and prints what the callback reports. */
    public static void main(String[] args) {
        // Each progress report is printed as "percentage message", so the parent can check the
        // last lines of the report.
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

    /** Waits until the release server stand-in serves and returns the JVM options it printed. */
    private static String readOptions(Process server) throws Exception {
        BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        String options = null;
        String line;
        // The loop stops at the "Serving" line; if several lines start with -D, the last one is
        // kept.
        while ((line = serverOut.readLine()) != null && !line.startsWith("Serving")) {
            if (line.startsWith("-D")) options = line;
        }
        // A null line means the server's output ended before "Serving", that is, the server exited
        // without starting.
        assertNotNull(line, "the release server did not start");
        return options;
    }

    /** Runs the fetch in a child JVM in the app folder and returns its report. */
    private static String fetch(String options, Path app) throws Exception {
        // No sh on PATH, so the look-ups for installed tools fail as on a machine without them
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dsun.stdout.encoding=UTF-8"));
        // The options are split on single spaces, so no single option may itself contain a space.
        command.addAll(List.of(options.split(" ")));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), DependencyManagerTest.class.getName()));
        // The working directory is the app folder, so the bin/ paths checked later resolve inside
        // it; stderr is merged into the report.
        ProcessBuilder child = new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true);
        child.environment().put("PATH", "/nonexistent");
        Process fetch = child.start();
        // All output is read before waitFor, so the child cannot block on a full output pipe.
        String report = new String(fetch.getInputStream().readAllBytes(), UTF_8);
        fetch.waitFor();
        return report;
    }

    private static Process releaseServer(Path work) throws Exception {
        // The script path is relative to the test's working directory, and the work folder is
        // where the server writes its files, including keys/server.p12.
        return new ProcessBuilder("bash", "stubs/release-server/start.sh", work.toString()).redirectErrorStream(true).start();
    }

    @Test
    void missingToolsAreFetchedIntoBin(@TempDir Path work, @TempDir Path app) throws Exception {
        Process server = releaseServer(work);
        try {
            String report = fetch(readOptions(server), app);

            // The report must end with the 100% line followed by onComplete, so nothing may be
            // reported after completion.
            assertTrue(report.endsWith("100 Bağımlılıklar hazır!\nonComplete\n"), report);
            assertEquals(0, new ProcessBuilder(app.resolve("bin/yt-dlp").toString(), "--version").start().waitFor());
            assertEquals(0, new ProcessBuilder(app.resolve("bin/ffmpeg").toString(), "-version").start().waitFor());
            // The temporary zip must be gone once ffmpeg has been extracted.
            assertFalse(Files.exists(app.resolve("bin/ffmpeg_temp.zip")));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void droppedDownloadLeavesNoToolInBin(@TempDir Path work, @TempDir Path app) throws Exception {
        Process server = releaseServer(work);
        String options = readOptions(server);
        // The real server is started only for its options and key and then stopped, freeing its
        // port for the dropping server.
        server.destroy();
        server.waitFor();

        // In its place, with its key, a server that sends half of each file and drops the connection
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(work.resolve("keys/server.p12").toFile(), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 443 is a privileged port on many systems, so binding it may need extra rights.
        HttpsServer dropping = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        dropping.setHttpsConfigurator(new HttpsConfigurator(ssl));
        dropping.createContext("/", exchange -> {
            // The response announces 20000 bytes but sends 10000 and closes, so the client sees a
            // truncated body.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        });
        dropping.start();
        try {
            String report = fetch(options, app);

            assertTrue(report.contains("onError Bağımlılık yükleme hatası"), report);
            assertFalse(report.contains("onComplete"), report);
            assertFalse(Files.exists(app.resolve("bin/yt-dlp")));
        } finally {
            dropping.stop(0);
        }
    }
}
