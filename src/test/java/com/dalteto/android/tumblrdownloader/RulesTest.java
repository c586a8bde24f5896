/*
 * Calls TumblrFetchr and TumblrPost directly, with no screen, to pin which URL a post keeps, how
 * start and num bound a fetch and how a post's file name follows from its URL.
 */
package com.dalteto.android.tumblrdownloader;

import static org.junit.Assert.assertEquals;

import com.dalteto.android.tumblrdownloader.Helpers.TumblrFetchr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends StandInTest {

    @Test
    public void fetchKeepsThe1280PhotoAndThe500VideoSource() {
        List<TumblrPost> photos = new TumblrFetchr(null).fetchPosts(HOST, 0, 10, "photo");
        assertEquals(3, photos.size());
        assertEquals("http://demo.tumblr.com/tumblr_p3.png", photos.get(0).getUrl());

        List<TumblrPost> videos = new TumblrFetchr(null).fetchPosts(HOST, 0, 10, "video");
        assertEquals("http://demo.tumblr.com/video_file/tumblr_v1/500", videos.get(0).getUrl());
        assertEquals(TumblrPost.Type.VIDEO, videos.get(0).getType());
    }

    @Test
    public void fetchReadsFromStartUpToNumInPagesOf50() throws Exception {
        for (int i = 0; i < 67; i++) {
            new File(served, "tumblr_" + (100 + i) + ".gif").createNewFile();
        }

        // num acts as an end position, not a count: the 67 gifs sort before tumblr_p3, so start 5
        // and num 60 give positions 5 to 59, tumblr_105 to tumblr_159, 55 posts.
        List<TumblrPost> posts = new TumblrFetchr(null).fetchPosts(HOST, 5, 60, "photo");

        assertEquals(55, posts.size());
        assertEquals("tumblr_105.gif", posts.get(0).getName());
        assertEquals("tumblr_159.gif", posts.get(54).getName());
    }

    @Test
    public void nameIsTheFileOfAPhotoAndTheLastTumblrSegmentOfAVideo() {
        assertEquals("tumblr_abc_500.jpg", new TumblrPost().setUrl("http://h/x/tumblr_abc_500.jpg").getName());
        TumblrPost video = new TumblrPost().setType(TumblrPost.Type.VIDEO);
        assertEquals("tumblr_xyz.mp4", video.setUrl("http://h/tumblr_old/tumblr_xyz/480").getName());
        // A URL whose only tumblr segment carries an extension yields the literal string null as
        // its name.
        assertEquals("null", video.setUrl("http://h/video/tumblr_x.mp4").getName());
    }
}
