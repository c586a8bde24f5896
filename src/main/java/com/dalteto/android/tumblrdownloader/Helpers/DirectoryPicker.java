/*
 * Activity that lets the user walk the file system one directory per screen and hand a chosen
 * directory path back to its caller. onCreate reads the start directory and list filters from the
 * launching intent's extras, labels a button that returns the current directory, and lists
 * entries; tapping a listed directory opens another picker for it with startActivityForResult.
 * When a child picker returns RESULT_OK, onActivityResult passes its path to returnDir, so the
 * choice travels back through every open picker to the first caller. A static count of live
 * pickers makes the picker that is alone on the stack list fixed storage roots instead of its
 * directory's contents.
 */
package com.dalteto.android.tumblrdownloader.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteto.android.tumblrdownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPicker extends AppCompatActivity {

	// Intent parameters names constants
	public static final String START_DIR = "startDir";
	public static final String SHOW_HIDDEN = "showHidden";
	public static final String ONLY_DIRS = "onlyDirs";
	public static final String CHOOSEN_DIRECTORY = "chosenDir";
	/**
	 * Request code for launching a child picker; onActivityResult forwards a result only when it
	 * carries this code.
	 */
	public static final int PICK_DIRECTORY = 100;

	// Number of picker instances currently open
	private static int sInstanceCount = 0;
	// Current directory
	private File dir;
	// Show hidden files
	private boolean showHidden = false;
	// Filter for ListView
	private boolean onlyDirs = true;
	private boolean mVisible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Incremented before the list is built, so the count is 1 only when no other picker is
		// alive; onDestroy decrements it.
		sInstanceCount++;

		Bundle b = getIntent().getExtras();
		// External storage root is the default, replaced only when START_DIR names an existing
		// directory.
		dir = Environment.getExternalStorageDirectory();
		if (b != null) {
			String preferredStartDir = b.getString(START_DIR);
			showHidden = b.getBoolean(SHOW_HIDDEN, false);
			// Both filters keep their defaults (hidden entries excluded, directories only) when
			// the extras lack the keys.
			onlyDirs = b.getBoolean(ONLY_DIRS, true);
			if (preferredStartDir != null) {
				File startDir = new File(preferredStartDir);
				if (startDir.isDirectory()) {
					dir = startDir;
				}
			}
		}

		setContentView(R.layout.activity_directory_picker);
		setTitle(dir.getAbsolutePath());

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);



		Button newDirButton = findViewById(R.id.chooseDirButton);
		String dirName = dir.getName();
		// A file system root has an empty name, so the button label falls back to "/".
		if (dirName.length() == 0) {
			dirName = "/";
		}
		newDirButton.setText("Choose '" + dirName + "'");
		newDirButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the directory this screen shows, not a list selection.
				returnDir(DirectoryPicker.this.dir.getAbsolutePath());
			}
		});

		ListView lv = findViewById(R.id.list_view_dirs);
		lv.setTextFilterEnabled(true);

		// For an unreadable directory only a toast is shown and no adapter is set, so the list
		// stays empty while the choose button still works.
		if (!dir.canRead()) {
			Context context = getApplicationContext();
			String msg = "Could not read folder contents.";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, msg, duration);
			toast.show();
		} else {

			final ArrayList<File> files = new ArrayList<>();
			// The first picker lists the known storage roots
			if (sInstanceCount == 1) {
				String[] paths = {
						"/storage/sdcard0",
						"/storage/emulated/0"
				};

				// Only existing paths are added, so this list can be empty; dir itself is not
				// listed here.
				for (String path : paths) {
					File f = new File(path);
					if (f.exists()) {
						files.add(f);
					}
				}
			} else {
				// The entries are filtered and sorted before names are taken, so files and names
				// share one order.
				files.addAll(filter(dir.listFiles(), onlyDirs, showHidden));
			}

			// names[i] labels files.get(i); getView and the click listener both index by position
			// and depend on this alignment.
			final String[] names = names(files);

			// Local adapter that reads the captured files and names lists, reusing convertView
			// when it is given and choosing a file or folder icon per row.
			class DirectoryListAdapter extends ArrayAdapter<String> {

				public DirectoryListAdapter(Context context,
				                            int resource, String[] objects) {
					super(context, resource, objects);
				}

				public DirectoryListAdapter(Context context, int item_layout) {
					super(context, item_layout);
				}

				@NonNull
				@Override
				public View getView(final int position, View convertView,
				                    ViewGroup parent) {
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = LayoutInflater.from(this.getContext());
						v = inflater.inflate(R.layout.list_item_directory, null);
					}


					File file = files.get(position);
					ImageView icon = v.findViewById(R.id.list_item_dir_dirIcon);

					// Plain files appear only when onlyDirs is false, and only they get the file
					// icon.
					if (!file.isDirectory()) {
						icon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_icon_file));
					} else {
						icon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_icon_folder));
					}

					TextView textView = v.findViewById(R.id.list_item_dir_dirName);
					textView.setText(names[position]);

					return v;
				}
			}

			lv.setAdapter(new DirectoryListAdapter(this,
					R.layout.list_item_directory, names));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
				                        int position, long id) {
					// Taps on plain files do nothing; a directory opens a child picker with the
					// same filter settings.
					if (files.get(position).isDirectory()) {
						String selectedPath = files.get(position)
								.getAbsolutePath();
						Intent intent = new Intent(DirectoryPicker.this,
								DirectoryPicker.class);
						intent.putExtra(START_DIR, selectedPath);
						intent.putExtra(SHOW_HIDDEN, showHidden);
						intent.putExtra(ONLY_DIRS, onlyDirs);
						startActivityForResult(intent, PICK_DIRECTORY);
					}
				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Keeps the live-picker count matched with onCreate, so a later picker opened alone again
		// shows the storage roots.
		sInstanceCount--;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up finishes without setResult, so the caller sees a cancelled result.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful child result is forwarded; a cancelled child leaves this picker open
		// at its directory.
		if (requestCode == PICK_DIRECTORY && resultCode == Activity.RESULT_OK) {
			String extraDirSelected = (String) data.getExtras().get(CHOOSEN_DIRECTORY);
			returnDir(extraDirSelected);
		}
	}

	/**
	 * Sets the path as this activity's OK result and finishes; each picker level repeats this
	 * until the first caller receives it.
	 */
	private void returnDir(String path) {
		Intent result = new Intent();
		result.putExtra(CHOOSEN_DIRECTORY, path);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * Skips non-directories when onlyDirs is set and hidden entries unless showHidden is set, then
	 * sorts by File's natural path order. Example with onlyDirs true and showHidden false: entries
	 * b/, .cache/, a.txt, a/ give [a, b].
	 */
	public ArrayList<File> filter(File[] file_list, boolean onlyDirs, boolean showHidden) {
		ArrayList<File> files = new ArrayList<>();
		for (File file : file_list) {
			if (onlyDirs && !file.isDirectory())
				continue;
			if (!showHidden && file.isHidden())
				continue;
			else
				files.add(file);
		}

		Collections.sort(files);

		return files;
	}

	/**
	 * Takes each file's last path element, in list order, into an array of the same size.
	 */
	public String[] names(ArrayList<File> files) {
		String[] names = new String[files.size()];
		int i = 0;

		for (File file : files) {
			names[i] = file.getName();
			i++;
		}

		return names;
	}

	private boolean isValidType(File file) {
		file.getName();
		return true;
	}
}
