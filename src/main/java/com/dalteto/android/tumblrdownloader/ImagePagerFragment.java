/*
 * Shows downloaded posts in a swipeable pager of ImageFragment pages, with the action bar title
 * set to the post's name and the subtitle to its position and the post count. While attached it
 * listens to the shared TumblrDownloader, moving the progress bar on progress reports and
 * refreshing the pager and toolbar when a file finishes. One menu item opens PagePickerFragment as
 * a dialog targeted at this fragment; its 1-based page number comes back through onActivityResult
 * and selects the 0-based pager item. Another menu item shares the current post's file through a
 * chooser.
 */
package com.dalteto.android.tumblrdownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;

public class ImagePagerFragment extends Fragment implements TumblrDownloader.TumblrDownloaderListener {

    //region Fields and Tag constants //

    private static final String ARG_IMAGE_INDEX = ".image_id";

    /**
     * Fragment-manager tag and request code for the page-picker dialog.
     */
    private static final String DIALOG_PAGE_PICKER = "DialogPagePicker";
    private static final int REQUEST_PAGE = 0;

    private ViewPager mViewPager;

    private String mCollectionName;
    private int mPackageIndex = 0;
    /**
     * Holds the selected page so the toolbar can be redrawn after a download finishes.
     */
    private int mCurrentIndex = 0;
    private TumblrDownloader mTumblrDownloader;
    private PagerAdapter mPagerAdapter;
    private ProgressBar mProgressBar;

    //endregion

    //region Constructor //


    public static ImagePagerFragment newInstance(int imageId) {
        Bundle args = new Bundle();
        String packageName = ImagePagerFragment.class.getPackage().toString();
        // The key carries the same package-string prefix as the one ImagePagerActivity uses.
        args.putInt(packageName + ARG_IMAGE_INDEX, imageId);

        ImagePagerFragment fragment = new ImagePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Override Methods //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_PAGE) {
            String packageName = PagePickerFragment.class.getPackage().toString();

            // The picker counts from 1 and the pager from 0, so page 3 selects item 2.
            int selectedPage = data.getIntExtra(packageName + PagePickerFragment.EXTRA_SELECTED_PAGE, 0) - 1;
            mViewPager.setCurrentItem(selectedPage);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Registers with the shared downloader instance on attach; onDetach removes the
        // registration.
        TumblrDownloader.getInstance(getContext()).addListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTumblrDownloader = TumblrDownloader.getInstance(getContext());
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_image_pager, container, false);

        String packageName = this.getClass().getPackage().toString();

        mProgressBar = v.findViewById(R.id.progressBarViewPager);

        mViewPager = v.findViewById(R.id.activity_image_pager_view_pager);

        mCurrentIndex = getArguments().getInt(packageName + ARG_IMAGE_INDEX, 0);
        mViewPager.setCurrentItem(mCurrentIndex);

        // updateToolBar needs the post at this index and a support action bar on the hosting
        // activity.
        updateToolBar(mCurrentIndex);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();

        // The page count follows the downloader's post count at each call, so notifyDataSetChanged
        // picks up posts added later.
        mPagerAdapter = new FragmentStatePagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {
                return ImageFragment.newInstance(mCollectionName, mPackageIndex, position);
            }

            @Override
            public int getCount() {
                return mTumblrDownloader.getPostsSize();
            }
        };

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentIndex = position;
                updateToolBar(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Repeated after setAdapter because the earlier call ran before the pager had an adapter.
        mViewPager.setCurrentItem(mCurrentIndex);

        return v;
    }

    /**
     * Subtitle shows a 1-based position: index 4 with 10 posts passes 5 and 10 to subtitle_format.
     */
    private void updateToolBar(int currentIndex) {
        TumblrPost tumblrPost = mTumblrDownloader.getPost(currentIndex);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        activity.getSupportActionBar()
                .setSubtitle(getString(R.string.subtitle_format, currentIndex + 1, mTumblrDownloader.getPostsSize()));

        activity.getSupportActionBar().setTitle(tumblrPost.getName());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mTumblrDownloader != null) {
            mTumblrDownloader.removeListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_image_pager, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item shows the dialog and then falls into default, returning the superclass
        // result; only the share item returns true itself.
        switch (item.getItemId()) {
            case R.id.menu_item_search_page:
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // The dialog opens on the current 1-based page, with the post count as its
                // maximum.
                PagePickerFragment dialog = PagePickerFragment.newInstance(mViewPager.getCurrentItem() + 1,
                        mTumblrDownloader.getPostsSize());
                // Setting the target makes the dialog's choice arrive in this fragment's
                // onActivityResult with REQUEST_PAGE.
                dialog.setTargetFragment(ImagePagerFragment.this, REQUEST_PAGE);
                dialog.show(manager, DIALOG_PAGE_PICKER);
                // falls through
            default:
                return super.onOptionsItemSelected(item);
            case R.id.menu_item_share_image:
                Intent i = getShareImageIntent();
                startActivity(i);
                return true;
        }
    }

    private Intent getShareImageIntent() {
        TumblrPost tumblrPost = mTumblrDownloader.getPost(mViewPager.getCurrentItem());

        // The file Uri is built from the post's directory and name; the grant flags are added to
        // the built chooser intent.
        Uri imageUri = Uri.fromFile(new File(tumblrPost.getFileDir(), tumblrPost.getName()));

        // Builds a chooser for an image stream, then adds read and write URI grant flags to that
        // chooser intent.
        return ShareCompat.IntentBuilder.from(getActivity())
                .setChooserTitle(getString(R.string.share_image_title))
                .setType("image/*")
                .setStream(imageUri)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }


    //endregion

    //region Implemented methods //

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(int total, int downloadSize) {
        // A size of 0 (empty file) or -1 (unknown) gives no percentage.
        if (mProgressBar != null && downloadSize > 0) {
            // Multiplying before dividing keeps integer precision: 512 of 2048 gives 51200 / 2048
            // = 25, whereas 512 / 2048 would truncate to 0.
            mProgressBar.setProgress(total * 100 / downloadSize);
        }
    }

    @Override
    public void onPostExecute() {

    }

    @Override
    public void onFileDownloaded(@org.jetbrains.annotations.Nullable Integer itemIndex) {
        if (mPagerAdapter != null) {
            // Lets the pager refresh its page count after a download.
            mPagerAdapter.notifyDataSetChanged();
        }

        // Redraws the subtitle, whose count may have changed.
        updateToolBar(mCurrentIndex);
    }

    @Override
    public void onPostsFetched(int count) {

    }

    //endregion
}
