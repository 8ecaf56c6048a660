/*
 * Starts the program and checks that the window reports both tools as ready.
 */
package com.elridor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elridor.ui.MainFrame;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startShowsWindowWithBothToolsReady() throws Exception {
        MainFrame frame = TestSite.openFrame();
        try {
            // The status labels must match exactly, emoji included.
            assertTrue(TestSite.hasLabel(frame, "yt-dlp: Hazır ✅"));
            assertTrue(TestSite.hasLabel(frame, "ffmpeg: Hazır ✅"));
        } finally {
            frame.dispose();
        }
    }
}
