/*
 * Drives the real window through its buttons, fields, table and popup menu against the local test
 * site. Each test opens a fresh frame, points the folder field at a temporary folder and disposes
 * the frame afterwards. Fields, combo boxes and tables are found by their position in the
 * component tree, and buttons and menu items by their exact text. Results are read from the queue
 * table: column 0 is the id, 1 the title, 3 the progress, 4 the speed and 6 the status label.
 * Waits poll on the event thread for up to a minute.
 */
package com.elridor;

import static com.elridor.TestSite.click;
import static com.elridor.TestSite.find;
import static com.elridor.TestSite.hasLabel;
import static com.elridor.TestSite.onEdt;
import static com.elridor.TestSite.url;
import static com.elridor.TestSite.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elridor.model.DownloadTask;
import com.elridor.ui.MainFrame;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the input card, the preview card and the queue, driven through the window. */
class MainFrameTest {
    /**
     * Written as a literal, so a change to the COMPLETED label also makes these tests fail.
     */
    private static final String DONE = "Tamamlandı ✅";
    private static final String CANCELLED = DownloadTask.Status.CANCELLED.getLabel();

    @TempDir
    Path folder;
    private MainFrame frame;
    private JTable table;

    @BeforeEach
    void open() throws Exception {
        frame = TestSite.openFrame();
        table = onEdt(() -> TestSite.all(frame, JTable.class).get(0));
        // The second text field is the download folder; the first is the URL.
        onEdt(() -> fields().get(1).setText(folder.toString()));
    }

    @AfterEach
    void close() {
        frame.dispose();
    }

    private List<JTextField> fields() {
        return TestSite.all(frame, JTextField.class);
    }

    private void type(String url) {
        onEdt(() -> fields().get(0).setText(url));
    }

    private void press(String text) {
        click(find(frame, JButton.class, text));
    }

    private Object cell(int row, int column) {
        return onEdt(() -> table.getValueAt(row, column));
    }

    private void waitStatus(int row, String label) {
        // The row must exist before its status cell is read.
        waitFor(() -> table.getRowCount() > row && label.equals(table.getValueAt(row, 6)));
    }

    private void download(String url, int formatIndex) {
        type(url);
        // The first combo box is the format; in these tests index 1 gives an .mp4 file and index 6
        // a .wav file.
        onEdt(() -> TestSite.all(frame, JComboBox.class).get(0).setSelectedIndex(formatIndex));
        press("⬇️ İndir");
    }

    private void rowAction(int row, String item) {
        onEdt(() -> table.setRowSelectionInterval(row, row));
        // The row actions live in the table's popup menu, and the click runs later on the event
        // thread.
        click(find(table.getComponentPopupMenu(), JMenuItem.class, item));
    }

    /** Waits until the tests' desktop handler has been handed this path. */
    private static void waitOpened(Path path) {
        Path log = Path.of(System.getenv("OPENED_LOG"));
        // The test's desktop handler appends each opened path to the file named by OPENED_LOG;
        // onEdt here only wraps the call that throws IOException, since waitFor already runs on
        // the event thread.
        waitFor(() -> Files.exists(log) && onEdt(() -> Files.readAllLines(log)).contains(path.toString()));
    }

    private static boolean ytDlpRunning(String url) {
        // A process whose command line the OS does not report counts as not matching.
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().commandLine().orElse("").contains(url));
    }

    @Test
    void analyseShowsTitleChannelDurationAndThumbnail() throws Exception {
        type(url("video.html"));
        press("🔍 Analiz Et");
        waitFor(() -> hasLabel(frame, "Kanal / Yazar: Ayşe Yılmaz"));
        assertTrue(find(frame, JLabel.class, "Güzel Şarkı").isShowing());
        assertTrue(hasLabel(frame, "Süre: 01:05"));
        assertTrue(onEdt(() -> TestSite.all(frame, JLabel.class).stream().anyMatch(l -> l.getIcon() != null && l.getText().isEmpty())));
    }

    @Test
    void analyseErrorsAndFallbacks() throws Exception {
        JButton analyze = find(frame, JButton.class, "🔍 Analiz Et");
        press("🔍 Analiz Et");
        // With an empty URL the status stays "Hazır" and the button stays enabled.
        assertTrue(onEdt(() -> hasLabel(frame, "Hazır") && analyze.isEnabled()));

        type(url("yok.html"));
        press("🔍 Analiz Et");
        waitFor(() -> hasLabel(frame, "Medya bilgisi alınamadı (URL desteklenmiyor veya geçersiz).") && analyze.isEnabled());

        // A plain file link has no channel and no duration; its name, quotes and all, is the title
        type(url("Bir%20%22Klip%22.mp4"));
        press("🔍 Analiz Et");
        waitFor(() -> hasLabel(frame, "Kanal / Yazar: Origin Edge"));
        assertTrue(hasLabel(frame, "Süre: --:--"));
        // The title is the file name with %20 and %22 decoded and the extension dropped.
        assertTrue(hasLabel(frame, "Bir \"Klip\""));
    }

    @Test
    void pasteTrimsClipboardAndAnalyses() throws Exception {
        String url = url("video.html");
        // The clipboard text has surrounding spaces and a newline; the field must receive the
        // trimmed URL.
        onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("  " + url + "\n"), null));
        press("📋 Yapıştır");
        waitFor(() -> hasLabel(frame, "Kanal / Yazar: Ayşe Yılmaz"));
        assertEquals(url, onEdt(() -> fields().get(0).getText()));
    }

    @Test
    void downloadVideo() throws Exception {
        download(url("video.html"), 1);
        waitStatus(0, DONE);
        assertEquals("100%", cell(0, 3));
        assertTrue(Files.isRegularFile(folder.resolve("Güzel Şarkı.mp4")));
    }

    @Test
    void downloadWavWithCoverOptionOn() throws Exception {
        download(url("video.html"), 6);
        waitStatus(0, DONE);
        // Only the .wav file may remain in the folder.
        assertEquals(List.of("Güzel Şarkı.wav"), Arrays.asList(folder.toFile().list()));
        // A file under 1 MiB is reported in KiB, and its speed shows
        assertTrue(cell(0, 4).toString().matches("[0-9.]+[KMG]iB/s"), cell(0, 4).toString());
    }

    @Test
    void downloadPlaylist() throws Exception {
        onEdt(() -> find(frame, JCheckBox.class, "Oynatma Listesini İndir").setSelected(true));
        download(url("playlist.html"), 0);
        waitStatus(0, DONE);
        String[] names = folder.toFile().list();
        Arrays.sort(names);
        // The playlist page embeds two clips, and each file name starts with its position in the
        // list.
        assertEquals(2, names.length);
        assertTrue(names[0].startsWith("1 - ") && names[1].startsWith("2 - "), Arrays.toString(names));
    }

    @Test
    void downloadErrors() throws Exception {
        download("", 0);
        assertEquals("Lütfen geçerli bir video veya ses URL'si girin.", TestSite.takeMessage());
        // Rejected input opens a message and adds no row.
        assertEquals(0, (int) onEdt(table::getRowCount));

        download(url("yok.html"), 0);
        waitStatus(0, "Hata ❌");
        // The missing page makes yt-dlp exit with code 1, which the status line reports.
        waitFor(() -> hasLabel(frame, "Hata: İndirme başarısız (Hata Kodu: 1)"));
    }

    @Test
    void quickButtonsDownloadAnalysedMedia() throws Exception {
        type(url("video.html"));
        press("🔍 Analiz Et");
        waitFor(() -> hasLabel(frame, "Kanal / Yazar: Ayşe Yılmaz"));

        press("⚡ Hızlı MP4");
        waitStatus(0, DONE);
        // The quick buttons use the title from the analysis.
        assertEquals("Güzel Şarkı", cell(0, 1));
        assertTrue(Files.isRegularFile(folder.resolve("Güzel Şarkı.mp4")));

        press("🎵 Hızlı MP3 (320k)");
        waitStatus(1, DONE);
        assertEquals("Güzel Şarkı", cell(1, 1));
        assertTrue(Files.isRegularFile(folder.resolve("Güzel Şarkı.mp3")));
    }

    @Test
    void cancelStopsRunningDownload() throws Exception {
        String url = url("slow/clip.mp4");
        download(url, 0);
        // Waiting for progress above 0% ensures the cancel hits a running process rather than a
        // pending one.
        waitFor(() -> table.getRowCount() > 0 && !"0%".equals(table.getValueAt(0, 3)));
        rowAction(0, "❌ İptal Et / Durdur");
        waitStatus(0, CANCELLED);
        waitFor(() -> !ytDlpRunning(url));
        // The pause checks that the process exit afterwards does not overwrite CANCELLED with
        // another status.
        Thread.sleep(500);
        assertEquals(CANCELLED, cell(0, 6));
    }

    @Test
    void clearRemovesFinishedRowsOnly() throws Exception {
        download(url("video.html"), 0);
        waitStatus(0, DONE);
        download(url("yok.html"), 0);
        waitStatus(1, "Hata ❌");
        download(url("slow/clip.mp4"), 0);
        download(url("slow/b.mp4"), 0);
        // Rows 2 and 3 are slow downloads; row 2 must have started before it is cancelled.
        waitFor(() -> table.getRowCount() == 4 && !"0%".equals(table.getValueAt(2, 3)));
        rowAction(2, "❌ İptal Et / Durdur");
        waitStatus(2, CANCELLED);
        Object runningId = cell(3, 0);

        press("Listeyi Temizle");
        waitFor(() -> table.getRowCount() == 1);
        // Completed, failed and cancelled rows are removed; only the still running download
        // remains.
        assertEquals(runningId, cell(0, 0));
        Object progress = cell(0, 3);
        // The remaining download must keep progressing after the clear; it is then cancelled so it
        // does not outlive the test.
        waitFor(() -> !progress.equals(table.getValueAt(0, 3)));
        rowAction(0, "❌ İptal Et / Durdur");
        waitStatus(0, CANCELLED);
    }

    @Test
    void openFileFromRow() throws Exception {
        download(url("video.html"), 0);
        waitStatus(0, DONE);
        rowAction(0, "▶️ Dosyayı Oynat / Aç");
        waitOpened(folder.resolve("Güzel Şarkı.mp4"));

        download(url("yok.html"), 0);
        waitStatus(1, "Hata ❌");
        rowAction(1, "▶️ Dosyayı Oynat / Aç");
        // A failed row has no output file, so opening it shows a message.
        assertEquals("Dosya henüz tamamlanmadı veya bulunamadı.", TestSite.takeMessage());
    }

    @Test
    void openRowFolder(@TempDir Path other) throws Exception {
        download(url("yok.html"), 0);
        waitStatus(0, "Hata ❌");
        // The folder field changes after the download, yet the row opens the folder that was set
        // when it was queued.
        onEdt(() -> fields().get(1).setText(other.toString()));
        rowAction(0, "📂 Dosya Konumunu Aç");
        waitOpened(folder);
    }

    @Test
    void openDownloadFolder() throws Exception {
        press("📂");
        waitOpened(folder);
    }

    @Test
    void browsePicksFolder(@TempDir Path other) throws Exception {
        press("Gözat...");
        waitFor(() -> TestSite.showing(JFileChooser.class) != null);
        onEdt(() -> {
            JFileChooser chooser = TestSite.showing(JFileChooser.class);
            // The chooser starts in the folder the field shows.
            assertEquals(folder.toFile(), chooser.getCurrentDirectory());
            chooser.setSelectedFile(other.toFile());
            chooser.approveSelection();
        });
        waitFor(() -> other.toString().equals(fields().get(1).getText()));
    }
}
