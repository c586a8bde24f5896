/*
 * Shared setup for the Robolectric tests. Before each test it clears the downloader singleton,
 * writes the served files, starts TumblrStub on a free port and routes the JVM's HTTP through it;
 * after each test it waits for any download to stop before shutting the server. The static helpers
 * click through the main screen, and await lets background work finish by pumping the main looper,
 * where the downloader's callbacks land.
 */
package com.dalteto.android.tumblrdownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteto.android.tumblrdownloader.Helpers.DirectoryPicker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.TumblrStub;

/**
 * Serves three photos (3, 4 and 5 pixels wide) and one video through the Tumblr stand-in, reached
 * by the proxy setting, and drives the main screen as a user would.
 */
public abstract class StandInTest {
    static final String HOST = "demo.tumblr.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File served;
    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        // The downloader is process-wide; each test starts with a new one.
        Field instance = TumblrDownloader.class.getDeclaredField("msInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        served = tmp.newFolder("served");
        for (int width = 3; width <= 5; width++) {
            // Blank bitmaps 2 pixels high whose widths let a test tell which file a page decoded.
            try (FileOutputStream out = new FileOutputStream(new File(served, "tumblr_p" + width + ".png"))) {
                Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Eight bytes are enough, since the tests only check the saved path of the video.
        Files.write(new File(served, "tumblr_v1.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});

        server = TumblrStub.start(0, served);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Plain http requests to any blog host now reach TumblrStub, whose Host header still names
        // that blog.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopStandIn() {
        // A download still writing into tmp would otherwise hit a stopped server or spill into the
        // next test.
        await(() -> !TumblrDownloader.getInstance(null).isDownloading());
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until done holds: the downloader's tasks work on background threads. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Each wait gets 20 s in all before failing with timed out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs the callbacks the download threads posted, which is what
            // updates the status and list being polled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Activity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String status(Activity main) {
        return text(main, R.id.status_text_view).getText().toString();
    }

    static ListView downloaded(Activity main) {
        return main.findViewById(R.id.downloaded_list_view);
    }

    static void fetch(Activity main, String host, int radioButtonId) {
        ((EditText) main.findViewById(R.id.host_edit_text)).setText(host);
        main.findViewById(radioButtonId).performClick();
        main.findViewById(R.id.fetch_button).performClick();
    }

    /** Fetches the posts of one type (photo or video radio button), then starts their download. */
    static void startDownload(Activity main, int radioButtonId) {
        fetch(main, HOST, radioButtonId);
        // The fetch's status has to show before Download is pressed, so a late fetch callback
        // can't overwrite the download's status.
        await(() -> status(main).endsWith("posts found"));
        main.findViewById(R.id.download_button).performClick();
    }

    static void downloadAll(Activity main, int radioButtonId) {
        startDownload(main, radioButtonId);
        await(() -> "Download finished".equals(status(main)));
    }

    /** The folder picker returns dir to the main screen. */
    static void chooseFolder(Activity main, File dir) {
        main.findViewById(R.id.choose_folder_button).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // Feeds a result straight back, as DirectoryPicker would on choosing, without showing the
        // picker.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(DirectoryPicker.CHOOSEN_DIRECTORY, dir.getAbsolutePath()));
    }
}
