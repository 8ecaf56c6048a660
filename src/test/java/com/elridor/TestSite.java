/*
 * Builds the local site the UI and download tests run against. On first use it makes a clip, a
 * thumbnail and a DASH copy with ffmpeg, writes HTML pages that point at them, and serves the
 * folder on a free port of 127.0.0.1. Paths under /slow/ serve the same files in small delayed
 * chunks, so downloads stay running long enough to be cancelled. The remaining helpers open the
 * frame through Main, walk its component tree, click buttons and read dialogs. They run every
 * Swing access on the event thread and poll conditions with a one-minute limit.
 */
package com.elridor;

import com.elridor.ui.MainFrame;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The tests' local site: clips and a thumbnail made by ffmpeg, pages that point at them, served on
 * 127.0.0.1 (anything under /slow/ trickles out), and helpers that drive the frame Main opens.
 */
final class TestSite {
    /**
     * Null until the site starts; url is synchronized, so concurrent first calls start it only
     * once.
     */
    private static String base;

    /** The address of a file of the site; the site starts on first use. */
    static synchronized String url(String path) throws Exception {
        if (base == null) start();
        return base + path;
    }

    private static void start() throws Exception {
        Path dir = Files.createTempDirectory("site");
        // A 3-second 320x240 test pattern with a 440 Hz tone, encoded as H.264 and AAC.
        run(dir, "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi",
                "-i", "sine=frequency=440", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "clip.mp4");
        run(dir, "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x180", "-frames:v", "1", "thumb.jpg");
        Files.createDirectory(dir.resolve("dash"));
        // The DASH output puts video and audio in separate adaptation sets, so a client has to
        // fetch and merge both.
        run(dir, "ffmpeg", "-loglevel", "error", "-i", "clip.mp4", "-map", "0:v", "-map", "0:a", "-c", "copy",
                "-f", "dash", "-adaptation_sets", "id=0,streams=v id=1,streams=a", "dash/manifest.mpd");
        Files.copy(dir.resolve("clip.mp4"), dir.resolve("b.mp4"));
        // A file name with a space and quotes, requested as Bir%20%22Klip%22.mp4.
        Files.copy(dir.resolve("clip.mp4"), dir.resolve("Bir \"Klip\".mp4"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 asks for a free port; base is built after binding, so the pages below embed the
        // real address.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The JSON-LD gives title, author, thumbnail and media URL; its duration PT1M5S is 65
        // seconds, shown as "01:05".
        Files.writeString(dir.resolve("video.html"), "<html><head><title>Sayfa</title><script type=\"application/ld+json\">"
                + "{\"@context\":\"https://schema.org\",\"@type\":\"VideoObject\",\"name\":\"Güzel Şarkı\","
                + "\"author\":{\"@type\":\"Person\",\"name\":\"Ayşe Yılmaz\"},\"duration\":\"PT1M5S\","
                + "\"thumbnailUrl\":\"" + base + "thumb.jpg\",\"contentUrl\":\"" + base + "clip.mp4\","
                + "\"description\":\"Deneme\"}</script></head><body></body></html>");
        Files.writeString(dir.resolve("playlist.html"), "<html><head><title>Liste</title></head><body><video src=\""
                + base + "clip.mp4\"></video><video src=\"" + base + "b.mp4\"></video></body></html>");

        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            // "/slow/" is 6 characters, so /slow/clip.mp4 maps to clip.mp4 and /clip.mp4 to
            // clip.mp4 as well; normalize with startsWith rejects paths that escape the folder
            // with "..".
            Path file = dir.resolve(path.substring(slow ? 6 : 1)).normalize();
            // A missing file or one outside the folder gets a 404 with no body.
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file);
            String name = file.toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".mpd") ? "application/dash+xml" : name.endsWith(".jpg") ? "image/jpeg" : "video/mp4");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Data goes out in 512-byte chunks; on slow paths each chunk is flushed and
                // followed by 100 ms, about 5 KiB per second, so a 100 KiB file takes about 20
                // seconds.
                for (int i = 0; i < data.length; i += 512) {
                    out.write(data, i, Math.min(512, data.length - i));
                    if (slow) {
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            } catch (Exception ignored) {
                // the client went away, as a cancelled download does
            }
        });
        // A cached pool lets a slow response run alongside others instead of blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        // A non-zero exit stops the site setup with the failing command in the message.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    /** Starts the program as its jar does and returns the new window once it shows. */
    static MainFrame openFrame() throws Exception {
        // Frames open before the call are remembered, so only the frame that main adds is
        // returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        // main returns before the window exists because the window is built later on the event
        // thread, hence the wait.
        Main.main(new String[0]);
        waitFor(() -> newFrame(before) != null);
        return newFrame(before);
    }

    private static MainFrame newFrame(List<Frame> before) {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isShowing() && !before.contains(f)) return (MainFrame) f;
        }
        return null;
    }

    /** Components of a type in the tree under root, in tree order. */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // Containers are searched recursively, so the list is in depth-first order and
            // includes a matching container itself.
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    /** The first button or label under root with this text. */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        // With no match, orElseThrow's exception reaches the caller wrapped in an
        // IllegalStateException by onEdt.
        return onEdt(() -> all(root, type).stream().filter(c -> text.equals(textOf(c))).findFirst().orElseThrow());
    }

    static boolean hasLabel(Container root, String text) {
        return onEdt(() -> all(root, JLabel.class).stream().anyMatch(l -> text.equals(l.getText())));
    }

    private static String textOf(Component c) {
        if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
        // Components other than buttons and labels have no text here and never match.
        return c instanceof JLabel ? ((JLabel) c).getText() : null;
    }

    /** Clicks later on the event thread, so that a modal dialog it opens does not block the test. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for the message dialog that an action shows, returns its text and closes it. */
    static String takeMessage() {
        waitFor(() -> showing(JOptionPane.class) != null);
        return onEdt(() -> {
            JOptionPane pane = showing(JOptionPane.class);
            SwingUtilities.getWindowAncestor(pane).dispose();
            // The dialog is disposed first, then the message is read from the pane, which is still
            // referenced.
            return String.valueOf(pane.getMessage());
        });
    }

    /** The first component of a type in a window that shows, or null. */
    static <T extends Component> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Windows that do not show are skipped, so disposed dialogs are not found again.
            List<T> found = w.isShowing() ? all(w, type) : List.of();
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    static <T> T onEdt(Callable<T> call) {
        try {
            // On the event thread the call runs directly, since invokeAndWait would throw there.
            if (SwingUtilities.isEventDispatchThread()) return call.call();
            // The list only carries the result out of the lambda, which cannot assign a local
            // variable.
            List<T> result = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(call.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return result.get(0);
        } catch (Exception e) {
            // Any failure, including one thrown inside the call, reaches the caller as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    static void onEdt(Runnable run) {
        onEdt(() -> {
            run.run();
            return null;
        });
    }

    /** Polls the condition on the event thread for up to a minute. */
    static void waitFor(BooleanSupplier condition) {
        // With a 100 ms pause between checks, the 60-second limit allows about 600 polls before
        // failing.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!onEdt(condition::getAsBoolean)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
