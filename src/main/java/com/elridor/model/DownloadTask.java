/*
 * Holds one queued download: the fixed request (URL, format, quality, target folder), a few
 * options, and the live state that a download thread updates. Every non-final field is volatile,
 * so a reader on another thread, such as the event thread, sees the latest value. Only setProgress
 * and setStatus notify the listener, and they call it on the caller's thread. The other setters
 * change state silently, so their values show up at the next notification. cancel reaches the
 * running process through the handle stored by setRunningProcess.
 */
package com.elridor.model;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One entry of the download queue. DownloadEngine's thread writes the state and the listener
 * passes each change on to the window.
 */
public class DownloadTask {

    /**
     * Each label is the text shown for a status; the tests compare queue cells against these exact
     * strings.
     */
    public enum Status {
        PENDING("Sırada ⏳"),
        DOWNLOADING("İndiriliyor ⬇️"),
        PROCESSING("İşleniyor ⚙️"),
        COMPLETED("Tamamlandı ✅"),
        ERROR("Hata ❌"),
        CANCELLED("İptal Edildi ⛔");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public interface TaskListener {
        void onProgress(DownloadTask task);
        void onStatusChange(DownloadTask task);
        void onComplete(DownloadTask task);
        void onError(DownloadTask task, String message);
    }

    /**
     * Shared by all tasks in the JVM, so ids are unique and start at 1 in creation order.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final String url;
    private final String format;
    private final String quality;
    private final String targetFolder;

    private volatile boolean playlist;
    private volatile boolean embedThumbnail;
    private volatile boolean embedSubtitles;
    /**
     * Until a real title is set, the id gives a placeholder; the third task created starts as
     * "Medya #3".
     */
    private volatile String title = "Medya #" + id;
    private volatile String uploader;
    private volatile int progress;
    private volatile String speedText = "-- MB/s";
    private volatile String etaText = "--:--";
    private volatile Status status = Status.PENDING;
    private volatile File outputFile;
    private volatile long finishTime;
    private volatile String errorMessage;
    /**
     * Kept so that cancel can stop the process; it stays null until a process has been stored, and
     * then cancel only changes the status.
     */
    private volatile Process runningProcess;
    private volatile TaskListener listener;

    public DownloadTask(String url, String format, String quality, String targetFolder) {
        this.url = url;
        this.format = format;
        this.quality = quality;
        this.targetFolder = targetFolder;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFormat() {
        return format;
    }

    public String getQuality() {
        return quality;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public boolean isPlaylist() {
        return playlist;
    }

    public void setPlaylist(boolean playlist) {
        this.playlist = playlist;
    }

    public boolean isEmbedThumbnail() {
        return embedThumbnail;
    }

    public void setEmbedThumbnail(boolean embedThumbnail) {
        this.embedThumbnail = embedThumbnail;
    }

    public boolean isEmbedSubtitles() {
        return embedSubtitles;
    }

    public void setEmbedSubtitles(boolean embedSubtitles) {
        this.embedSubtitles = embedSubtitles;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // The listener is read once into a local, so a setListener(null) from another thread
        // between the check and the call cannot cause a NullPointerException.
        TaskListener l = listener;
        if (l != null) l.onProgress(this);
    }

    public String getSpeedText() {
        return speedText;
    }

    public void setSpeedText(String speedText) {
        this.speedText = speedText;
    }

    public String getEtaText() {
        return etaText;
    }

    public void setEtaText(String etaText) {
        this.etaText = etaText;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Reports the change, then the completion, or the error with the message set before it.
     */
    public void setStatus(Status status) {
        this.status = status;
        TaskListener l = listener;
        if (l == null) return;
        l.onStatusChange(this);
        // onStatusChange always comes first, so a listener sees the new status before the
        // completion or error callback.
        if (status == Status.COMPLETED) {
            l.onComplete(this);
        } else if (status == Status.ERROR) {
            // If no message was set beforehand, null is passed as the message.
            l.onError(this, errorMessage);
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRunningProcess(Process runningProcess) {
        this.runningProcess = runningProcess;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Marks an unfinished task cancelled, then stops yt-dlp and the processes it started (ffmpeg).
     * A finished task is left as it is.
     */
    public void cancel() {
        Status s = status;
        // Only the three unfinished states can be cancelled; COMPLETED, ERROR and an already
        // CANCELLED task return here unchanged.
        if (s != Status.PENDING && s != Status.DOWNLOADING && s != Status.PROCESSING) return;
        // The status is set before the process is killed, so code that notices the process exit
        // already reads CANCELLED.
        setStatus(Status.CANCELLED);
        Process p = runningProcess;
        if (p != null) {
            // Children are killed before the parent because once the parent has died its children
            // are re-parented and no longer listed by descendants().
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
    }
}
