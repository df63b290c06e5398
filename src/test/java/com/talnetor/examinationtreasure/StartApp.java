package com.talnetor.examinationtreasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * README's start command (tools/start.sh): starts the app under Robolectric with the server
 * stand-in, then acts out the words in target/start-words.txt one by one, printing the screen
 * after each. When the app has closed, the next word starts it again from the launcher. The gallery
 * holds three pictures (GalleryStandIn).
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        Path file = Paths.get("target/start-words.txt");
        List<String> words = Files.exists(file) ? Files.readAllLines(file) : List.of();
        // the app's own error output goes to a file, so that the screens stay readable
        System.setErr(new java.io.PrintStream(new java.io.FileOutputStream("target/start-app.log"), true));
        AppHost.resetStatics();
        GalleryStandIn.putPictures(3);
        AppHost host = AppHost.launch();
        host.settle(3000);
        System.out.print(host.screen());
        for (String word : words) {
            if (word.isEmpty()) continue;
            System.out.println("\n> " + word);
            if (host.closed()) {
                host = AppHost.launch();
                // a logged-in start shows its 3 s splash (with the ad) until about then
                host.settle(1500);
                System.out.print(host.screen());
            }
            try {
                host.act(word);
                host.settle(1500);
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
                continue;
            }
            System.out.print(host.screen());
        }
    }
}
