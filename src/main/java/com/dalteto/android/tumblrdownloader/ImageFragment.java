/*
 * Builds one pager page from a post of the process-wide TumblrDownloader: newInstance stores only
 * the position in the arguments, and onCreateView reads it back, looks the post up and shows the
 * file at fileDir/name in whichever of the two views fits its type, hiding the other.
 */
package com.dalteto.android.tumblrdownloader;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

/**
 * One page of the pager: the downloaded post at the given position, shown from its file. A photo
 * is decoded into the ImageView, a video is played in the VideoView.
 */
public class ImageFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    /** A page needs only its position among the downloaded posts. */
    public static ImageFragment newInstance(String collectionName, int packageIndex, int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);

        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image, container, false);

        ImageView imageView = v.findViewById(R.id.image_view);
        VideoView videoView = v.findViewById(R.id.video_view);

        // The position indexes the downloader's posts, the same index the main list's rows carry,
        // so the page shows the tapped row's file.
        TumblrPost tumblrPost = TumblrDownloader.getInstance(getContext()).getPost(getArguments().getInt(ARG_POSITION));
        String filePath = new File(tumblrPost.getFileDir(), tumblrPost.getName()).getAbsolutePath();

        if (tumblrPost.getType() == TumblrPost.Type.VIDEO) {
            imageView.setVisibility(View.GONE);
            videoView.setVideoPath(filePath);
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            // Any type other than VIDEO is decoded as a bitmap; decodeFile gives null for a file
            // it can't decode, such as an empty one, and the ImageView then shows nothing.
            imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
        }

        return v;
    }
}
