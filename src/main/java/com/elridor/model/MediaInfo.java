/*
 * Plain holder for the metadata of one analysed URL. Its only logic turns the duration in seconds
 * into display text.
 */
package com.elridor.model;

/**
 * Metadata of one analysed URL, as read from yt-dlp's JSON.
 */
public class MediaInfo {
    private String url;
    private String title;
    private String uploader;
    private long durationSeconds;
    private String thumbnailUrl;
    private String description;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public void setDurationSeconds(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * MM:SS, or H:MM:SS from one hour up; "--:--" while the duration is unknown (0).
     */
    public String getFormattedDuration() {
        // Zero or a negative duration both mean unknown.
        if (durationSeconds <= 0) return "--:--";
        long h = durationSeconds / 3600;
        long m = (durationSeconds % 3600) / 60;
        long s = durationSeconds % 60;
        // For example, 65 seconds gives h=0, m=1, s=5 and so "01:05"; 3725 seconds gives h=1, m=2,
        // s=5 and so "1:02:05".
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }
}
