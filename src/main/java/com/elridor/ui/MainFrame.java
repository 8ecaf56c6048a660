/*
 * Builds and drives the downloader's main window: a URL input card, a preview card shown after a
 * successful analysis, a download queue table and a status bar. Button actions lead to
 * startAnalyze, which fills the preview from MediaExtractor's callback, and to startDownload,
 * which turns the chosen format label into an extension and quality, builds a DownloadTask and
 * hands it to DownloadEngine. Each task's listener writes its progress back into its own table
 * row. The table model and taskList stay index-aligned, and every callback from the helper classes
 * passes through SwingUtilities.invokeLater before it touches a component.
 */
package com.elridor.ui;

import com.elridor.downloader.DependencyManager;
import com.elridor.downloader.DownloadEngine;
import com.elridor.downloader.MediaExtractor;
import com.elridor.model.DownloadTask;
import com.elridor.model.MediaInfo;
import com.elridor.util.ThemeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class MainFrame extends JFrame {
    /**
     * These widgets are assigned only inside the card builders that initUI calls. The action
     * handlers and checkDependencies read them afterwards, so initUI has to finish first.
     */
    private JTextField urlField;
    private JComboBox<String> formatCombo;
    private JTextField folderField;
    private JButton downloadButton;
    private JButton analyzeButton;
    private JCheckBox playlistCheck;
    private JCheckBox embedThumbCheck;
    private JCheckBox embedSubsCheck;

    /**
     * The preview card and its labels are filled only from startAnalyze's success callback. The
     * quick MP4/MP3 buttons on the card call startDownload.
     */
    private JPanel previewCard;
    private JLabel previewThumbLabel;
    private JLabel previewTitleLabel;
    private JLabel previewAuthorLabel;
    private JLabel previewDurationLabel;

    /**
     * Holds the result of the latest successful analysis. startDownload copies its title and
     * uploader into a new task only when its URL equals the current trimmed field text, so editing
     * the URL after analyzing drops that metadata.
     */
    private MediaInfo currentMediaInfo;

    private DefaultTableModel tableModel;
    private JTable downloadsTable;
    /**
     * Kept parallel to tableModel, so entry i is the task shown in row i. addTaskToQueue appends
     * to both, and clearCompletedTasks removes from both at the same index. The listeners, the
     * popup actions and the clearing loop all depend on this pairing.
     */
    private final List<DownloadTask> taskList = new ArrayList<>();
    private JLabel statusLabel;
    private JLabel ytdlpStatusBadge;
    private JLabel ffmpegStatusBadge;

    public MainFrame() {
        setTitle("Elridor Desktop 2.0 Pro — Universal Media & Audio Downloader");
        setSize(980, 720);
        setMinimumSize(new Dimension(840, 600));
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // initUI must run first because checkDependencies writes to the badge labels and the
        // status label that initUI creates.
        initUI();
        checkDependencies();
    }

    private void initUI() {
        JPanel rootPanel = new JPanel(new BorderLayout(0, 12));
        rootPanel.setBorder(new EmptyBorder(16, 20, 16, 20));
        rootPanel.setBackground(ThemeUtil.BG_DARK);

        // 1. Header Panel
        rootPanel.add(createHeaderPanel(), BorderLayout.NORTH);

        // 2. Main Center Panel
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        centerPanel.setOpaque(false);

        centerPanel.add(createInputCard());
        centerPanel.add(Box.createVerticalStrut(12));
        centerPanel.add(createPreviewCard());
        centerPanel.add(Box.createVerticalStrut(12));
        centerPanel.add(createQueuePanel());

        rootPanel.add(centerPanel, BorderLayout.CENTER);

        // 3. Status Panel
        rootPanel.add(createStatusBar(), BorderLayout.SOUTH);

        setContentPane(rootPanel);
    }

    /**
     * Builds the title block on the left and the two dependency badges on the right. The badges
     * are kept in fields because checkDependencies rewrites them later.
     */
    private JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setOpaque(false);

        JPanel titleContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        titleContainer.setOpaque(false);

        JLabel iconLabel = new JLabel("⚡");
        iconLabel.setFont(new Font("Segoe UI Emoji", Font.BOLD, 24));
        iconLabel.setForeground(ThemeUtil.ACCENT_PRIMARY);

        JPanel nameStack = new JPanel(new GridLayout(2, 1, 0, 2));
        nameStack.setOpaque(false);

        JLabel titleLabel = new JLabel("ELRIDOR DESKTOP 2.0 PRO");
        titleLabel.setFont(ThemeUtil.getBoldFont(16));
        titleLabel.setForeground(Color.WHITE);

        JLabel subtitleLabel = new JLabel("Universal Video & Audio Downloader Suite • Origin Edge");
        subtitleLabel.setFont(ThemeUtil.getRegularFont(11));
        subtitleLabel.setForeground(ThemeUtil.TEXT_MUTED);

        nameStack.add(titleLabel);
        nameStack.add(subtitleLabel);

        titleContainer.add(iconLabel);
        titleContainer.add(nameStack);

        JPanel statusStack = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        statusStack.setOpaque(false);

        // Both badges start with placeholder text in the muted colour. checkDependencies replaces
        // the text and colour once it knows whether each tool is present.
        ytdlpStatusBadge = createBadge("yt-dlp: Kontrol Ediliyor...", ThemeUtil.TEXT_MUTED);
        ffmpegStatusBadge = createBadge("ffmpeg: Kontrol Ediliyor...", ThemeUtil.TEXT_MUTED);

        statusStack.add(ytdlpStatusBadge);
        statusStack.add(ffmpegStatusBadge);

        headerPanel.add(titleContainer, BorderLayout.WEST);
        headerPanel.add(statusStack, BorderLayout.EAST);

        return headerPanel;
    }

    /**
     * Shared by both header badges: a monospaced label framed by a rounded one-pixel line border
     * with 4/8 pixel inner padding, so the two badges differ only in text and colour.
     */
    private JLabel createBadge(String text, Color textColor) {
        JLabel badge = new JLabel(text);
        badge.setFont(ThemeUtil.getMonoFont(11));
        badge.setForeground(textColor);
        badge.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(ThemeUtil.BORDER_COLOR, 1, true),
                new EmptyBorder(4, 8, 4, 8)
        ));
        return badge;
    }

    /**
     * Stacks three rows vertically: the URL field with its paste and analyze buttons, then the
     * format, folder and download controls, then the option checkboxes. Several of these widgets
     * are kept in fields so that startDownload can read them.
     */
    private JPanel createInputCard() {
        JPanel inputCard = new JPanel();
        inputCard.setLayout(new BoxLayout(inputCard, BoxLayout.Y_AXIS));
        inputCard.setBackground(ThemeUtil.BG_CARD);
        inputCard.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(ThemeUtil.BORDER_COLOR, 1, true),
                new EmptyBorder(14, 16, 14, 16)
        ));

        // URL Row
        JPanel urlRow = new JPanel(new BorderLayout(8, 0));
        urlRow.setOpaque(false);

        urlField = new JTextField();
        urlField.setFont(ThemeUtil.getRegularFont(13));
        // The placeholder is set as a client property. It shows only under a look and feel that
        // reads this key; other look and feels ignore the property and show an empty field.
        urlField.putClientProperty("JTextField.placeholderText", "YouTube, Twitter/X, Instagram, SoundCloud, TikTok video veya oynatma listesi URL'si...");

        JButton pasteBtn = new JButton("📋 Yapıştır");
        pasteBtn.setFont(ThemeUtil.getBoldFont(12));
        pasteBtn.addActionListener(e -> pasteFromClipboard());

        analyzeButton = new JButton("🔍 Analiz Et");
        analyzeButton.setFont(ThemeUtil.getBoldFont(12));
        analyzeButton.setBackground(new Color(30, 41, 59));
        // startAnalyze disables this button and either of its callbacks enables it again, so the
        // button cannot start a second lookup while one is pending.
        analyzeButton.addActionListener(e -> startAnalyze());

        JPanel urlActionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        urlActionsPanel.setOpaque(false);
        urlActionsPanel.add(pasteBtn);
        urlActionsPanel.add(analyzeButton);

        urlRow.add(urlField, BorderLayout.CENTER);
        urlRow.add(urlActionsPanel, BorderLayout.EAST);

        // Settings & Download Row
        JPanel settingsRow = new JPanel(new GridBagLayout());
        settingsRow.setOpaque(false);
        settingsRow.setBorder(new EmptyBorder(10, 0, 0, 0));

        // One constraints object is reused for all three cells, so each change to weightx or
        // insets carries over to the components added after it. The weights 0.35, 0.45 and 0.20
        // add up to 1, so extra width is split in that ratio: of 100 extra pixels, the combo gets
        // 35, the folder row 45 and the button 20.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 0, 8);
        gbc.weightx = 0.35;

        // Format Combo
        String[] formats = {
                "🎬 MP4 Video (En İyi / 1080p - 4K)",
                "🎬 MP4 Video (720p HD)",
                "🎬 MP4 Video (480p SD)",
                "🎵 MP3 Ses (320kbps En Yüksek Kalite)",
                "🎵 M4A Ses (Apple Yüksek Kalite)",
                "🎵 FLAC Ses (Kayıpsız Stüdyo)",
                "🎵 WAV Ses (Ham Ses Dosyası)"
        };
        // The order of the format labels matters twice. The quick buttons on the preview card
        // select indexes 0 and 3, and startDownload maps a label back to an extension and quality
        // by searching its text for MP3, M4A, FLAC, WAV, 720p or 480p.
        formatCombo = new JComboBox<>(formats);
        formatCombo.setFont(ThemeUtil.getRegularFont(12));
        settingsRow.add(formatCombo, gbc);

        // Folder Selection Panel
        gbc.weightx = 0.45;
        JPanel folderRow = new JPanel(new BorderLayout(4, 0));
        folderRow.setOpaque(false);
        // Starts with the result of getDefaultDownloadsFolder. The user may type any path here,
        // and its trimmed text becomes the target folder of each new task.
        folderField = new JTextField(getDefaultDownloadsFolder());
        folderField.setFont(ThemeUtil.getRegularFont(12));
        JButton browseBtn = new JButton("Gözat...");
        browseBtn.setFont(ThemeUtil.getRegularFont(11));
        browseBtn.addActionListener(this::browseFolder);
        JButton openFolderBtn = new JButton("📂");
        openFolderBtn.setToolTipText("İndirilenler klasörünü aç");
        openFolderBtn.addActionListener(e -> openDownloadFolder());
        JPanel folderActionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        folderActionsPanel.setOpaque(false);
        folderActionsPanel.add(browseBtn);
        folderActionsPanel.add(openFolderBtn);
        folderRow.add(folderField, BorderLayout.CENTER);
        folderRow.add(folderActionsPanel, BorderLayout.EAST);
        settingsRow.add(folderRow, gbc);

        // Download Button
        gbc.weightx = 0.20;
        // Insets drop to zero for the last cell so the button sits flush against the right edge,
        // while the earlier cells keep their 8-pixel right gap.
        gbc.insets = new Insets(0, 0, 0, 0);
        downloadButton = new JButton("⬇️ İndir");
        downloadButton.setFont(ThemeUtil.getBoldFont(13));
        downloadButton.setBackground(ThemeUtil.ACCENT_PRIMARY);
        downloadButton.setForeground(Color.WHITE);
        downloadButton.addActionListener(e -> startDownload());
        settingsRow.add(downloadButton, gbc);

        // Checkbox Options Row
        JPanel optionsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 4));
        optionsRow.setOpaque(false);
        optionsRow.setBorder(new EmptyBorder(6, 0, 0, 0));

        playlistCheck = new JCheckBox("Oynatma Listesini İndir");
        playlistCheck.setFont(ThemeUtil.getRegularFont(11));
        playlistCheck.setForeground(ThemeUtil.TEXT_MUTED);

        // Thumbnail embedding starts checked, and the playlist and subtitle options start cleared.
        // startDownload reads all three when it builds a task.
        embedThumbCheck = new JCheckBox("Kapak Resmini ve Bilgileri Göm (ID3 Tag)", true);
        embedThumbCheck.setFont(ThemeUtil.getRegularFont(11));
        embedThumbCheck.setForeground(ThemeUtil.TEXT_MUTED);

        embedSubsCheck = new JCheckBox("Altyazıları Göm (Subtitles)");
        embedSubsCheck.setFont(ThemeUtil.getRegularFont(11));
        embedSubsCheck.setForeground(ThemeUtil.TEXT_MUTED);

        optionsRow.add(playlistCheck);
        optionsRow.add(embedThumbCheck);
        optionsRow.add(embedSubsCheck);

        inputCard.add(urlRow);
        inputCard.add(settingsRow);
        inputCard.add(optionsRow);

        return inputCard;
    }

    private JPanel createPreviewCard() {
        previewCard = new JPanel(new BorderLayout(16, 0));
        previewCard.setBackground(ThemeUtil.BG_CARD);
        previewCard.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(ThemeUtil.BORDER_COLOR, 1, true),
                new EmptyBorder(10, 14, 10, 14)
        ));
        // Stays hidden until an analysis succeeds; startAnalyze's success path makes it visible.
        previewCard.setVisible(false);

        previewThumbLabel = new JLabel();
        // Reserves a 160x90 slot, a 16:9 box for the thumbnail icon.
        previewThumbLabel.setPreferredSize(new Dimension(160, 90));
        previewThumbLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previewThumbLabel.setBorder(new LineBorder(ThemeUtil.BORDER_COLOR, 1, true));

        JPanel info = new JPanel(new GridLayout(3, 1, 0, 4));
        info.setOpaque(false);
        previewTitleLabel = new JLabel("Medya Başlığı");
        previewTitleLabel.setFont(ThemeUtil.getBoldFont(13));
        previewTitleLabel.setForeground(Color.WHITE);

        previewAuthorLabel = new JLabel("Kanal: -");
        previewAuthorLabel.setFont(ThemeUtil.getRegularFont(11));
        previewAuthorLabel.setForeground(ThemeUtil.TEXT_MUTED);

        previewDurationLabel = new JLabel("Süre: -");
        previewDurationLabel.setFont(ThemeUtil.getMonoFont(11));
        previewDurationLabel.setForeground(new Color(192, 132, 252)); // Purple accent

        info.add(previewTitleLabel);
        info.add(previewAuthorLabel);
        info.add(previewDurationLabel);

        JPanel previewActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 25));
        previewActions.setOpaque(false);
        JButton quickMp4 = new JButton("⚡ Hızlı MP4");
        quickMp4.setFont(ThemeUtil.getBoldFont(11));
        quickMp4.addActionListener(e -> {
            // Index 0 is the best-quality MP4 label, which startDownload maps to MP4 at 1080p
            // through its final else branch.
            formatCombo.setSelectedIndex(0);
            startDownload();
        });
        JButton quickMp3 = new JButton("🎵 Hızlı MP3 (320k)");
        quickMp3.setFont(ThemeUtil.getBoldFont(11));
        quickMp3.addActionListener(e -> {
            // Index 3 is the MP3 label, which startDownload maps to MP3 at 320k.
            formatCombo.setSelectedIndex(3);
            startDownload();
        });
        previewActions.add(quickMp4);
        previewActions.add(quickMp3);

        previewCard.add(previewThumbLabel, BorderLayout.WEST);
        previewCard.add(info, BorderLayout.CENTER);
        previewCard.add(previewActions, BorderLayout.EAST);

        return previewCard;
    }

    private JPanel createQueuePanel() {
        JPanel queuePanel = new JPanel(new BorderLayout(0, 8));
        queuePanel.setOpaque(false);

        JPanel tableHeaderPanel = new JPanel(new BorderLayout());
        tableHeaderPanel.setOpaque(false);
        JLabel queueTitle = new JLabel("İndirme Kuyruğu & Geçmiş");
        queueTitle.setFont(ThemeUtil.getBoldFont(13));
        queueTitle.setForeground(Color.WHITE);

        JButton clearQueueBtn = new JButton("Listeyi Temizle");
        clearQueueBtn.setFont(ThemeUtil.getRegularFont(11));
        clearQueueBtn.addActionListener(e -> clearCompletedTasks());

        tableHeaderPanel.add(queueTitle, BorderLayout.WEST);
        tableHeaderPanel.add(clearQueueBtn, BorderLayout.EAST);

        // The listeners address cells by these column positions: 1 for title, 3 for progress, 4
        // for speed, 5 for remaining time and 6 for status. Reordering this array means changing
        // those indexes as well.
        String[] columns = {"ID", "Başlık", "Format", "İlerleme", "Hız", "Kalan Süre", "Durum"};
        // Users cannot edit the cells; only the task listeners, addTaskToQueue and
        // clearCompletedTasks change the model.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };

        downloadsTable = new JTable(tableModel);
        downloadsTable.setRowHeight(32);
        downloadsTable.setFont(ThemeUtil.getRegularFont(12));
        downloadsTable.getTableHeader().setFont(ThemeUtil.getBoldFont(12));
        downloadsTable.setShowGrid(false);
        downloadsTable.setIntercellSpacing(new Dimension(0, 0));

        // Adjust table column widths
        downloadsTable.getColumnModel().getColumn(0).setPreferredWidth(60);
        downloadsTable.getColumnModel().getColumn(1).setPreferredWidth(320);
        downloadsTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        downloadsTable.getColumnModel().getColumn(3).setPreferredWidth(90);
        downloadsTable.getColumnModel().getColumn(4).setPreferredWidth(90);
        downloadsTable.getColumnModel().getColumn(5).setPreferredWidth(90);
        downloadsTable.getColumnModel().getColumn(6).setPreferredWidth(140);

        // Center the contents of the short columns
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        downloadsTable.getColumnModel().getColumn(0).setCellRenderer(centerRenderer);
        downloadsTable.getColumnModel().getColumn(2).setCellRenderer(centerRenderer);
        downloadsTable.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);
        downloadsTable.getColumnModel().getColumn(4).setCellRenderer(centerRenderer);
        downloadsTable.getColumnModel().getColumn(5).setCellRenderer(centerRenderer);

        // Popup Context Menu for download entries
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem openFileItem = new JMenuItem("▶️ Dosyayı Oynat / Aç");
        openFileItem.addActionListener(e -> openSelectedFile());
        JMenuItem openFolderItem = new JMenuItem("📂 Dosya Konumunu Aç");
        openFolderItem.addActionListener(e -> openSelectedFolder());
        JMenuItem cancelItem = new JMenuItem("❌ İptal Et / Durdur");
        cancelItem.addActionListener(e -> cancelSelectedTask());

        popupMenu.add(openFileItem);
        popupMenu.add(openFolderItem);
        popupMenu.addSeparator();
        popupMenu.add(cancelItem);
        // The popup actions all act on the selected row, so the mouse listener below selects the
        // row under the pointer before the menu is used.
        downloadsTable.setComponentPopupMenu(popupMenu);

        downloadsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // rowAtPoint gives -1 below the last row, so a press on empty space leaves the
                // selection as it was.
                int r = downloadsTable.rowAtPoint(e.getPoint());
                if (r >= 0 && r < downloadsTable.getRowCount()) {
                    downloadsTable.setRowSelectionInterval(r, r);
                }
            }
        });

        JScrollPane tableScrollPane = new JScrollPane(downloadsTable);
        tableScrollPane.setBorder(new LineBorder(ThemeUtil.BORDER_COLOR, 1, true));
        tableScrollPane.getViewport().setBackground(ThemeUtil.BG_CARD);

        queuePanel.add(tableHeaderPanel, BorderLayout.NORTH);
        queuePanel.add(tableScrollPane, BorderLayout.CENTER);

        return queuePanel;
    }

    private JPanel createStatusBar() {
        JPanel status = new JPanel(new BorderLayout());
        status.setOpaque(false);
        status.setBorder(new EmptyBorder(6, 4, 0, 4));

        // A single status line shared by dependency checks, analysis and downloads; the latest
        // message from any of them replaces the previous one.
        statusLabel = new JLabel("Hazır");
        statusLabel.setFont(ThemeUtil.getRegularFont(11));
        statusLabel.setForeground(ThemeUtil.TEXT_MUTED);

        JLabel versionLabel = new JLabel("Origin Edge Elridor Core v2.0");
        versionLabel.setFont(ThemeUtil.getMonoFont(11));
        versionLabel.setForeground(ThemeUtil.TEXT_MUTED);

        status.add(statusLabel, BorderLayout.WEST);
        status.add(versionLabel, BorderLayout.EAST);

        return status;
    }

    /**
     * Runs on the constructing thread at startup and again from the onComplete callback. The two
     * presence checks set the badge text and colour. If either tool is missing,
     * DependencyManager.checkAndDownload is started, and its callbacks report progress in the
     * status bar.
     */
    private void checkDependencies() {
        boolean ytdlpExists = DependencyManager.hasYtDlp();
        boolean ffmpegExists = DependencyManager.hasFfmpeg();

        if (ytdlpExists) {
            ytdlpStatusBadge.setText("yt-dlp: Hazır ✅");
            ytdlpStatusBadge.setForeground(new Color(16, 185, 129)); // Emerald
        } else {
            ytdlpStatusBadge.setText("yt-dlp: Eksik ⚠️");
            ytdlpStatusBadge.setForeground(new Color(245, 158, 11)); // Amber
        }

        if (ffmpegExists) {
            ffmpegStatusBadge.setText("ffmpeg: Hazır ✅");
            ffmpegStatusBadge.setForeground(new Color(16, 185, 129)); // Emerald
        } else {
            ffmpegStatusBadge.setText("ffmpeg: Eksik ⚠️");
            ffmpegStatusBadge.setForeground(new Color(245, 158, 11)); // Amber
        }

        if (!ytdlpExists || !ffmpegExists) {
            statusLabel.setText("Bağımlılıklar indiriliyor...");
            DependencyManager.checkAndDownload(new DependencyManager.ProgressCallback() {
                @Override
                public void onProgress(String message, int percentage) {
                    // Each callback is wrapped in invokeLater so the labels change only on the
                    // Swing event dispatch thread, whatever thread DependencyManager calls from.
                    // For example, message "ffmpeg" with percentage 40 shows as "ffmpeg (40%)".
                    SwingUtilities.invokeLater(() -> statusLabel.setText(message + " (" + percentage + "%)"));
                }

                @Override
                public void onComplete() {
                    SwingUtilities.invokeLater(() -> {
                        statusLabel.setText("Tüm bağımlılıklar başarıyla yüklendi! ✅");
                        // Running the check again refreshes both badges from the real presence
                        // checks rather than assuming success.
                        checkDependencies(); // update visual badges
                    });
                }

                @Override
                public void onError(String error) {
                    SwingUtilities.invokeLater(() -> statusLabel.setText("Hata: " + error));
                }
            });
        }
    }

    private void pasteFromClipboard() {
        try {
            // getData throws when the clipboard holds no string flavour or is unavailable; the
            // catch below turns those cases into no action.
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // Blank or whitespace-only clipboard text is ignored. Otherwise the trimmed text
            // replaces the field and analysis starts at once.
            if (data != null && !data.trim().isEmpty()) {
                urlField.setText(data.trim());
                startAnalyze();
            }
        } catch (Exception ignored) {}
    }

    private void startAnalyze() {
        String url = urlField.getText().trim();
        // An empty field returns silently here, while startDownload shows a warning dialog for the
        // same case.
        if (url.isEmpty()) return;

        analyzeButton.setEnabled(false);
        statusLabel.setText("Medya bilgileri alınıyor: " + url);

        MediaExtractor.extractAsync(url, new MediaExtractor.ExtractCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(MediaInfo info, ImageIcon thumbIcon) {
                // All preview updates happen in one invokeLater block, so the title, uploader,
                // duration and thumbnail appear together with the card and the re-enabled button.
                SwingUtilities.invokeLater(() -> {
                    currentMediaInfo = info;
                    previewTitleLabel.setText(info.getTitle());
                    previewAuthorLabel.setText("Kanal / Yazar: " + info.getUploader());
                    previewDurationLabel.setText("Süre: " + info.getFormattedDuration());
                    // When no thumbnail arrives, the label keeps whatever icon it already shows.
                    if (thumbIcon != null) previewThumbLabel.setIcon(thumbIcon);
                    previewCard.setVisible(true);
                    analyzeButton.setEnabled(true);
                    statusLabel.setText("Medya hazır: " + info.getTitle());
                });
            }

            @Override
            public void onError(String err) {
                SwingUtilities.invokeLater(() -> {
                    analyzeButton.setEnabled(true);
                    // The error text is shown as given, with no prefix.
                    statusLabel.setText(err);
                });
            }
        });
    }

    /**
     * Reads the current form state into a new DownloadTask, queues it and starts it. Each call
     * adds a separate row, even for a URL that is already in the queue.
     */
    private void startDownload() {
        String url = urlField.getText().trim();
        if (url.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Lütfen geçerli bir video veya ses URL'si girin.", "Uyarı", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The label text, not the index, picks the branch. The checks run in order, so audio
        // labels are matched by codec name before the resolution tests. For example, the 720p
        // label contains none of MP3, M4A, FLAC or WAV and lands on MP4/720p, while the first
        // label matches nothing and falls to the 1080p default.
        String selectedFormat = (String) formatCombo.getSelectedItem();
        String extension = "MP4";
        String quality = "1080p";

        if (selectedFormat.contains("MP3")) {
            extension = "MP3";
            quality = "320k";
        } else if (selectedFormat.contains("M4A")) {
            extension = "M4A";
            quality = "Best";
        } else if (selectedFormat.contains("FLAC")) {
            extension = "FLAC";
            quality = "Lossless";
        } else if (selectedFormat.contains("WAV")) {
            extension = "WAV";
            quality = "Raw";
        } else if (selectedFormat.contains("720p")) {
            extension = "MP4";
            quality = "720p";
        } else if (selectedFormat.contains("480p")) {
            extension = "MP4";
            quality = "480p";
        } else {
            extension = "MP4";
            quality = "1080p";
        }

        String targetFolder = folderField.getText().trim();
        // The three option flags are copied from the checkboxes at this moment, so clicking a
        // checkbox later does not change tasks already queued.
        DownloadTask task = new DownloadTask(url, extension, quality, targetFolder);
        task.setPlaylist(playlistCheck.isSelected());
        task.setEmbedThumbnail(embedThumbCheck.isSelected());
        task.setEmbedSubtitles(embedSubsCheck.isSelected());

        // Preview metadata is reused only when the analyzed URL matches exactly; otherwise the
        // task keeps whatever title its constructor gave it.
        if (currentMediaInfo != null && currentMediaInfo.getUrl().equals(url)) {
            task.setTitle(currentMediaInfo.getTitle());
            task.setUploader(currentMediaInfo.getUploader());
        }

        // The row and listener are created before the engine receives the task, so the task's
        // progress and status events already have a row to update.
        addTaskToQueue(task);
        DownloadEngine.executeDownload(task);
        statusLabel.setText("İndirme başlatıldı: " + task.getTitle());
    }

    private void addTaskToQueue(DownloadTask task) {
        taskList.add(task);
        // The new row is appended at the same index the task just took in taskList. It shows
        // placeholder progress, speed and time until the first onProgress event.
        tableModel.addRow(new Object[]{
                task.getId(),
                task.getTitle(),
                task.getFormat(),
                "0%",
                "-- MB/s",
                "--:--",
                task.getStatus().getLabel()
        });

        // Each task gets one listener, and every method hands its work to the event dispatch
        // thread through invokeLater before it touches the table or the status label.
        task.setListener(new DownloadTask.TaskListener() {
            @Override
            public void onProgress(DownloadTask t) {
                SwingUtilities.invokeLater(() -> {
                    // The index is looked up at event time, not when the row was added. An earlier
                    // clear may have moved this row, and a task that has been cleared gives -1 and
                    // is skipped.
                    int idx = taskList.indexOf(t);
                    if (idx >= 0) {
                        tableModel.setValueAt(t.getProgress() + "%", idx, 3);
                        tableModel.setValueAt(t.getSpeedText(), idx, 4);
                        tableModel.setValueAt(t.getEtaText(), idx, 5);
                    }
                });
            }

            @Override
            public void onStatusChange(DownloadTask t) {
                SwingUtilities.invokeLater(() -> {
                    int idx = taskList.indexOf(t);
                    if (idx >= 0) {
                        // The title cell is refreshed on each status change, so a title the task
                        // learns during the download replaces the one shown when the row was
                        // added.
                        tableModel.setValueAt(t.getTitle(), idx, 1);
                        tableModel.setValueAt(t.getStatus().getLabel(), idx, 6);
                    }
                });
            }

            @Override
            public void onComplete(DownloadTask t) {
                SwingUtilities.invokeLater(() -> {
                    int idx = taskList.indexOf(t);
                    if (idx >= 0) {
                        // Completion writes fixed text rather than the task's status label, and
                        // sets progress to 100% even if the last progress event reported less.
                        tableModel.setValueAt("100%", idx, 3);
                        tableModel.setValueAt("Tamamlandı ✅", idx, 6);
                    }
                    statusLabel.setText("İndirme tamamlandı: " + t.getTitle());
                });
            }

            @Override
            public void onError(DownloadTask t, String errorMsg) {
                SwingUtilities.invokeLater(() -> {
                    int idx = taskList.indexOf(t);
                    if (idx >= 0) {
                        tableModel.setValueAt("Hata ❌", idx, 6);
                    }
                    // The status bar shows the error even when the task's row has already been
                    // cleared.
                    statusLabel.setText("Hata: " + errorMsg);
                });
            }
        });
    }

    private void clearCompletedTasks() {
        // Walking from the end keeps removals from shifting rows not yet visited. For example,
        // [done A, running B, done C] removes C at 2, keeps B at 1 and removes A at 0, leaving [B]
        // in both the list and the table.
        for (int i = taskList.size() - 1; i >= 0; i--) {
            DownloadTask t = taskList.get(i);
            DownloadTask.Status s = t.getStatus();
            // Only completed, failed or cancelled tasks are removed. Tasks in any other status
            // stay, so their listeners can still find their rows.
            if (s == DownloadTask.Status.COMPLETED || s == DownloadTask.Status.ERROR || s == DownloadTask.Status.CANCELLED) {
                taskList.remove(i);
                tableModel.removeRow(i);
            }
        }
    }

    private void openSelectedFile() {
        // No row sorter is installed, so the selected view row equals the model row and indexes
        // taskList directly. With no selection the value is -1, which fails the check.
        int row = downloadsTable.getSelectedRow();
        if (row >= 0 && row < taskList.size()) {
            DownloadTask task = taskList.get(row);
            // The output file is opened only when it has been set and exists on disk; otherwise a
            // dialog says it is not finished or cannot be found.
            if (task.getOutputFile() != null && task.getOutputFile().exists()) {
                try {
                    Desktop.getDesktop().open(task.getOutputFile());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Dosya açılamadı: " + e.getMessage());
                }
            } else {
                JOptionPane.showMessageDialog(this, "Dosya henüz tamamlanmadı veya bulunamadı.");
            }
        }
    }

    private void openSelectedFolder() {
        int row = downloadsTable.getSelectedRow();
        if (row >= 0 && row < taskList.size()) {
            DownloadTask t = taskList.get(row);
            // The folder comes from the task, not from the field, so it is the folder that was in
            // effect when the task was created. Failures from Desktop.open, such as a missing
            // folder, are shown in a dialog.
            File folder = new File(t.getTargetFolder());
            try {
                Desktop.getDesktop().open(folder);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Klasör açılamadı: " + e.getMessage());
            }
        }
    }

    private void cancelSelectedTask() {
        int row = downloadsTable.getSelectedRow();
        if (row >= 0 && row < taskList.size()) {
            // This method does not edit the table; any change to this row has to arrive through
            // the task's listener.
            taskList.get(row).cancel();
        }
    }

    private void browseFolder(ActionEvent e) {
        // The chooser opens at the folder currently in the field and accepts directories only.
        // Cancelling leaves the field unchanged.
        JFileChooser fileChooser = new JFileChooser(folderField.getText());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            folderField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void openDownloadFolder() {
        String path = folderField.getText().trim();
        File f = new File(path);
        try {
            // Any failure is swallowed, for example a path that does not exist, so the button then
            // does nothing.
            Desktop.getDesktop().open(f);
        } catch (Exception ignored) {}
    }

    private String getDefaultDownloadsFolder() {
        // Tries the İndirilenler folder under the home directory first, then Downloads, and falls
        // back to the home directory itself. For example, if only ~/Downloads exists, that
        // absolute path is returned.
        String userHome = System.getProperty("user.home");
        File defaultDir = new File(userHome, "İndirilenler");
        if (defaultDir.exists()) return defaultDir.getAbsolutePath();
        
        defaultDir = new File(userHome, "Downloads");
        if (defaultDir.exists()) return defaultDir.getAbsolutePath();
        
        return userHome;
    }
}
