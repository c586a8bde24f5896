/*
 * Checks the pager screen that a tapped row of the main screen opens: which file each page shows,
 * how its title and "n of m" subtitle follow the downloads, the page picker dialog, and sharing.
 * open taps a row and builds ImagePagerActivity from the intent that tap started. page asks the
 * pager's adapter for the fragment at the current item and returns its view.
 */
package com.dalteto.android.tumblrdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PagerTest extends StandInTest {

    /** Taps the downloaded post at position on the main screen and opens the pager it starts. */
    private static ActivityController<ImagePagerActivity> open(Activity main, int position) {
        downloaded(main).performItemClick(null, position, position);
        return Robolectric.buildActivity(ImagePagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.activity_image_pager_view_pager);
    }

    private static View page(Activity activity) {
        ViewPager pager = pager(activity);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    @Test
    public void tappedPostOpensThePagerOnItsOwnFile() throws Exception {
        // An empty fourth photo, tumblr_p6.png, so TumblrStub serves four posts and one of them
        // has no bytes.
        Files.write(new File(served, "tumblr_p6.png").toPath(), new byte[0]);
        Activity main = startMain();
        startDownload(main, R.id.photo_radio_button);
        // Opening after two rows means the pager starts while the download is still running.
        await(() -> downloaded(main).getCount() == 2);

        ActivityController<ImagePagerActivity> controller = open(main, 1);
        AppCompatActivity activity = controller.get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("tumblr_p4.png", bar.getTitle().toString());
        // The title is the post's file name; the subtitle counts only the posts downloaded so far,
        // 2 of 2, not the four fetched.
        assertEquals("2 of 2", bar.getSubtitle().toString());
        ImageView image = page(activity).findViewById(R.id.image_view);
        // tumblr_p4.png was drawn 4 pixels wide, so the page decoded the second post's own file.
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The user swipes back just after the third file came in on the download's thread; then
        // the fourth, empty, file comes in.
        File third = new File(TumblrDownloader.getInstance(main).downloadsDirectory(), HOST + "/tumblr_p5.png");
        // Waits up to 5 s, polling every 10 ms, until the saved tumblr_p5.png is as long as the
        // served one.
        for (int i = 0; i < 500 && third.length() < new File(served, "tumblr_p5.png").length(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        pager(activity).setCurrentItem(0);
        // The subtitle catches up to all four posts, the empty tumblr_p6.png included, while page
        // 1 is shown.
        await(() -> "1 of 4".equals(bar.getSubtitle().toString()));
        // The pager is torn down before the video download replaces the downloader's posts.
        controller.pause().stop().destroy();

        downloadAll(main, R.id.video_radio_button);
        VideoView video = page(open(main, 0).get()).findViewById(R.id.video_view);
        // No folder was chosen in this test, so the video lands in the default directory under the
        // host and reaches the VideoView by path.
        assertEquals(TumblrDownloader.getInstance(main).downloadsDirectory() + "/" + HOST + "/tumblr_v1.mp4",
                shadowOf(video).getVideoPath());
    }

    @Test
    public void pagePickerMovesThePagerOnOkOnly() {
        Activity main = startMain();
        downloadAll(main, R.id.photo_radio_button);
        AppCompatActivity activity = open(main, 0).get();

        // Two rounds: OK on 3, then cancel on 1; both end on item 2, so only OK moves the pager.
        for (int choice : new int[] {3, 1}) {
            shadowOf(activity).clickMenuItem(R.id.menu_item_search_page);
            // Showing a dialog fragment commits a transaction that runs later, so the test waits
            // for its tag before reading the dialog.
            await(() -> activity.getSupportFragmentManager().findFragmentByTag("DialogPagePicker") != null);
            AlertDialog dialog = (AlertDialog) ((PagePickerFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("DialogPagePicker")).getDialog();
            NumberPicker picker = dialog.findViewById(R.id.dialog_page_picker);
            // The picker counts pages from 1 to the number of posts, so value 3 means pager item
            // 2.
            assertEquals(3, picker.getMaxValue());
            picker.setValue(choice);
            if (choice == 3) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.cancel();
            }
            await(() -> activity.getSupportFragmentManager().findFragmentByTag("DialogPagePicker") == null);
            assertEquals(2, pager(activity).getCurrentItem());
            assertEquals("3 of 3", activity.getSupportActionBar().getSubtitle().toString());
        }
    }

    @Test
    public void shareSendsTheCurrentPostsFileFromTheChosenFolder() throws Exception {
        Activity main = startMain();
        File chosen = tmp.newFolder("chosen");
        chooseFolder(main, chosen);
        downloadAll(main, R.id.photo_radio_button);
        AppCompatActivity activity = open(main, 1).get();

        // Post 1 in a chosen folder: the shared stream must point at that folder's copy, not the
        // default directory.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share_image);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(new File(chosen, HOST + "/tumblr_p4.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
