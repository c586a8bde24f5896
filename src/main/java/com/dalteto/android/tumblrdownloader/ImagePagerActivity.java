/*
 * Hosts ImagePagerFragment for one image index passed through an intent extra; newIntent writes
 * the index and createFragment reads it back, defaulting to 0.
 */
package com.dalteto.android.tumblrdownloader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class ImagePagerActivity extends SingleFragmentActivity {
    private static final String EXTRA_IMAGE_INDEX = ".image_id";

    @Override
    protected Fragment createFragment() {

        // Package.toString yields "package " followed by the name, so the key is only matched
        // because both methods build it the same way.
        String packageName = ImagePagerActivity.class.getPackage().toString();

        int imageID = getIntent().getIntExtra(packageName + EXTRA_IMAGE_INDEX, 0);

        return ImagePagerFragment.newInstance(imageID);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static Intent newIntent(Context packageContext, int imageIndex) {
        Intent intent = new Intent(packageContext, ImagePagerActivity.class);

        String packageName = ImagePagerActivity.class.getPackage().toString();

        intent.putExtra(packageName + EXTRA_IMAGE_INDEX, imageIndex);
        return intent;
    }
}
