/*
 * Boots the app through Host and polls the main looper every 200 ms. It prints the screen summary
 * whenever it differs from the last one, and tears the app down when the time runs out.
 */
package com.galtavio.dlnashaing;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app in its host, Robolectric, for a while and prints what the
 * main screen shows each time it changes, then leaves the app. The start script runs it with
 * JUnitCore; host.media names the media folder (a few small files are made when it is empty) and
 * host.seconds the time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("host.media", "");
        // An empty or unset host.media gives a fresh temporary folder filled by makeMedia.
        File media = folder.isEmpty() ? Host.makeMedia(Files.createTempDirectory("media").toFile()) : new File(folder);
        long seconds = Long.getLong("host.seconds", 30);
        Host host = new Host(media);
        DlnaActivity activity = host.start();
        System.out.println("app: started, sharing the media in " + media);
        String shown = "";
        // The default of 30 seconds gives 150 rounds of 200 ms.
        for (long waited = 0; waited < seconds * 1000; waited += 200) {
            Host.idle();
            String screen = Host.screen(activity);
            // Only changes are printed, so a steady screen prints once.
            if (!screen.equals(shown)) System.out.println("screen: " + (shown = screen));
            Host.idleFor(200);
        }
        host.leave();
        System.out.println("app: left; its server is removed and its HTTP server stopped");
    }
}
