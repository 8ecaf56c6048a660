/*
 * Runs a real download of a local DASH manifest and checks the merged result and the speed text.
 */
package com.elridor;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elridor.downloader.DownloadEngine;
import com.elridor.model.DownloadTask;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadEngineTest {

    @Test
    void mergedDashDownloadPointsAtTheMergedFile(@TempDir Path folder) throws Exception {
        // The manifest has separate video and audio adaptation sets, so the download has to merge
        // them into one file.
        DownloadTask task = new DownloadTask(TestSite.url("dash/manifest.mpd"), "MP4", "1080p", folder.toString());
        DownloadEngine.executeDownload(task);
        // The test polls for up to a minute after the call returns.
        TestSite.waitFor(() -> task.getStatus() == DownloadTask.Status.COMPLETED);
        File output = task.getOutputFile();
        assertTrue(output.isFile() && output.getName().endsWith(".mp4"), output.toString());
        // Fragment progress gives an estimated size ("of ~   1.63KiB"); its speed still shows
        assertNotEquals("-- MB/s", task.getSpeedText());
    }
}
