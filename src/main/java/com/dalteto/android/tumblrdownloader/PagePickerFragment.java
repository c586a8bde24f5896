/*
 * Dialog with a NumberPicker for choosing a page from 1 to a given maximum. newInstance stores the
 * current page and the maximum as arguments; the OK button sends the chosen value to the target
 * fragment by calling its onActivityResult directly with the target request code. Closing the
 * dialog any other way sends nothing.
 */
package com.dalteto.android.tumblrdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

public class PagePickerFragment extends DialogFragment {

    private static final String ARG_CURRENT_PAGE = "current_page";
    private static final String ARG_MAX_VALUE = "max_value";

    /**
     * Receivers must prefix this with the same package string, as ImagePagerFragment does when
     * reading it.
     */
    public static final String EXTRA_SELECTED_PAGE = ".selected_page";

    private NumberPicker mNumberPicker;

    public static PagePickerFragment newInstance(int currentPage, int maxValue) {
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_PAGE, currentPage);
        args.putInt(ARG_MAX_VALUE, maxValue);

        PagePickerFragment fragment = new PagePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The defaults of 1 apply only when the arguments lack these keys.
        int currentPage = getArguments().getInt(ARG_CURRENT_PAGE, 1);
        int maxValue = getArguments().getInt(ARG_MAX_VALUE, 1);

        View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_search_page, null);

        mNumberPicker = v.findViewById(R.id.dialog_page_picker);
        mNumberPicker.setMinValue(1);
        // The maximum is set before the value, so a current page up to maxValue is within range
        // when it is applied.
        mNumberPicker.setMaxValue(maxValue);
        mNumberPicker.setValue(currentPage);

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.page_picker_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendResult(Activity.RESULT_OK, mNumberPicker.getValue());

                    }
                })
                .create();
    }

    private void sendResult(int resultCode, int selectedPage) {
        // With no target fragment the choice is dropped.
        if (getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();
        String packageName = PagePickerFragment.class.getPackage().toString();
        i.putExtra(packageName + EXTRA_SELECTED_PAGE, selectedPage);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }
}
