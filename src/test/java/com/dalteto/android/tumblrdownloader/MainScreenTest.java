/*
 * Drives MainActivity's main screen end to end against TumblrStub as set up by StandInTest. It
 * covers its views, fetch counts per type, downloading into a chosen folder, cancelling, and
 * choosing a folder through three nested DirectoryPicker screens. Network work runs on the
 * downloader's threads, so each check goes through await, which runs the main looper until the
 * expected status or list size appears.
 */
package com.dalteto.android.tumblrdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalteto.android.tumblrdownloader.Helpers.DirectoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTest {

    @Test
    public void startShowsTheMainScreen() {
        Activity main = startMain();

        for (int id : new int[] {R.id.host_edit_text, R.id.start_edit_text, R.id.num_edit_text, R.id.fetch_button,
                R.id.download_button, R.id.choose_folder_button, R.id.download_progress_bar}) {
            assertNotNull(main.findViewById(id));
        }
        // A fresh downloader has no chosen folder, so the label falls back to the default
        // directory.
        assertEquals(TumblrDownloader.getInstance(main).downloadsDirectory(),
                text(main, R.id.folder_text_view).getText().toString());
    }

    @Test
    public void fetchCountsThePostsOfTheChosenType() {
        Activity main = startMain();

        fetch(main, "", R.id.photo_radio_button);
        // No await is needed: an empty host sets the status at once without any request.
        assertEquals("Enter a blog host first", status(main));

        fetch(main, HOST, R.id.photo_radio_button);
        // Start and num stay blank and go in as 0, yet all three served photos are counted.
        await(() -> status(main).equals("3 posts found"));

        fetch(main, HOST, R.id.video_radio_button);
        // Only tumblr_v1.mp4 is a video; the status text keeps the plural form even for one.
        await(() -> status(main).equals("1 posts found"));
    }

    @Test
    public void downloadSavesEachPostUnderTheHostAndSkipsExistingFiles() throws Exception {
        Activity main = startMain();
        File chosen = tmp.newFolder("chosen");
        chooseFolder(main, chosen);

        downloadAll(main, R.id.photo_radio_button);

        ListView list = downloaded(main);
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            String name = (String) list.getItemAtPosition(i);
            // Rows come in the folder's name order, p3 to p5, each a byte-for-byte copy of the
            // served file saved under chosen/HOST.
            assertEquals("tumblr_p" + (i + 3) + ".png", name);
            assertArrayEquals(Files.readAllBytes(new File(served, name).toPath()),
                    Files.readAllBytes(new File(chosen, HOST + "/" + name).toPath()));
        }
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.download_progress_bar)).getProgress());

        File skipped = new File(chosen, HOST + "/tumblr_p3.png");
        Files.write(skipped.toPath(), new byte[] {7});
        downloadAll(main, R.id.photo_radio_button);
        assertEquals(3, list.getCount());
        // The second run still lists three rows after clearing the list, yet leaves the one-byte
        // file untouched, so a file already present is reported without being fetched again.
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(skipped.toPath()));
    }

    @Test
    public void cancelStopsTheDownloadBeforeTheLastPost() throws Exception {
        Activity main = startMain();
        File chosen = tmp.newFolder("chosen");
        chooseFolder(main, chosen);
        Button button = main.findViewById(R.id.download_button);

        startDownload(main, R.id.photo_radio_button);
        // One saved row shows the download is running, and only then does the button read Cancel.
        await(() -> downloaded(main).getCount() == 1);
        assertEquals("Cancel", button.getText().toString());
        button.performClick();
        await(() -> "Download cancelled".equals(status(main)));

        assertFalse(TumblrDownloader.getInstance(main).isDownloading());
        // Cancel leaves fewer than three rows and no tumblr_p5.png, and the callbacks set the
        // button back to Download.
        assertTrue(downloaded(main).getCount() < 3);
        assertFalse(new File(chosen, HOST + "/tumblr_p5.png").exists());
        assertEquals("Download", button.getText().toString());
    }

    @Test
    public void chosenFolderComesBackThroughNestedPickers() throws Exception {
        Activity main = startMain();
        // Makes tmp/storage/pictures, so the storage picker's only subfolder is pictures.
        File chosen = tmp.newFolder("storage", "pictures");

        main.findViewById(R.id.choose_folder_button).performClick();
        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity root = Robolectric.buildActivity(DirectoryPicker.class, first).setup().get();
        // A storage root tapped in the first picker opens the next one there.
        root.startActivityForResult(new Intent(root, DirectoryPicker.class)
                .putExtra(DirectoryPicker.START_DIR, chosen.getParent()), DirectoryPicker.PICK_DIRECTORY);
        // Each picker is built from the intent its parent started, in place of the system
        // launching it.
        Intent second = shadowOf(root).getNextStartedActivityForResult().intent;
        Activity storage = Robolectric.buildActivity(DirectoryPicker.class, second).setup().get();

        ListView dirs = storage.findViewById(R.id.list_view_dirs);
        assertEquals("pictures", dirs.getItemAtPosition(0));
        // Tapping a folder opens a further picker inside it, whose button names the folder it
        // would return.
        dirs.performItemClick(null, 0, 0);
        Intent third = shadowOf(storage).getNextStartedActivityForResult().intent;
        ActivityController<DirectoryPicker> pictures = Robolectric.buildActivity(DirectoryPicker.class, third).setup();
        Button choose = pictures.get().findViewById(R.id.chooseDirButton);
        assertEquals("Choose 'pictures'", choose.getText().toString());
        choose.performClick();

        Intent result = shadowOf(pictures.get()).getResultIntent();
        // Results go back up by hand: storage gets the pictures picker's result, then root gets
        // storage's, and root finishing shows each level passes its child's choice on.
        shadowOf(storage).receiveResult(third, shadowOf(pictures.get()).getResultCode(), result);
        shadowOf(root).receiveResult(second, shadowOf(storage).getResultCode(), shadowOf(storage).getResultIntent());
        assertTrue(root.isFinishing());
        // Straight to the fragment: Robolectric keys request codes by intents, and all three look alike.
        ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onActivityResult(DirectoryPicker.PICK_DIRECTORY, shadowOf(root).getResultCode(), shadowOf(root).getResultIntent());

        // The fragment stores the returned path on the downloader and shows it, and the next
        // download lands there.
        assertEquals(chosen.getAbsolutePath(), text(main, R.id.folder_text_view).getText().toString());
        downloadAll(main, R.id.photo_radio_button);
        assertTrue(new File(chosen, HOST + "/tumblr_p3.png").isFile());
    }
}
