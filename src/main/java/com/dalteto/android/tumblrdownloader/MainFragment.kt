/*
 * Drives the process-wide TumblrDownloader from the main screen and mirrors its work back into the
 * views. onAttach registers the fragment as listener and onDetach removes it, and the views those
 * callbacks touch are bound in onCreateView. Fetch and Download both read host, start, num and
 * type from the fields at click time. The downloader's callbacks then switch the button between
 * Download and Cancel, fill the list with each saved file's name and move the progress bar. The
 * chosen folder lives on the downloader rather than here, so the pager's share sees it too.
 */
package com.dalteto.android.tumblrdownloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import com.dalteto.android.tumblrdownloader.Helpers.DirectoryPicker

/**
 * The main screen: fetches a blog's posts, downloads them to the chosen folder and lists what was
 * downloaded. A tapped row opens the pager at that post.
 */
class MainFragment : Fragment(), TumblrDownloader.TumblrDownloaderListener {
    private lateinit var mHostEditText: EditText
    private lateinit var mStartEditText: EditText
    private lateinit var mNumEditText: EditText
    private lateinit var mTypeRadioGroup: RadioGroup
    private lateinit var mDownloadButton: Button
    private lateinit var mFolderTextView: TextView
    private lateinit var mStatusTextView: TextView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mAdapter: ArrayAdapter<String>
    private lateinit var mTumblrDownloader: TumblrDownloader

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mTumblrDownloader = TumblrDownloader.getInstance(context)!!
        mTumblrDownloader.addListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        mTumblrDownloader.removeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_main, container, false)

        mHostEditText = v.findViewById<EditText>(R.id.host_edit_text)!!
        mStartEditText = v.findViewById<EditText>(R.id.start_edit_text)!!
        mNumEditText = v.findViewById<EditText>(R.id.num_edit_text)!!
        mTypeRadioGroup = v.findViewById<RadioGroup>(R.id.type_radio_group)!!
        mDownloadButton = v.findViewById<Button>(R.id.download_button)!!
        mFolderTextView = v.findViewById<TextView>(R.id.folder_text_view)!!
        mStatusTextView = v.findViewById<TextView>(R.id.status_text_view)!!
        mProgressBar = v.findViewById<ProgressBar>(R.id.download_progress_bar)!!

        // A folder chosen earlier wins; until then the downloader's default directory is shown,
        // which MainScreenTest's first check relies on.
        mFolderTextView.text = mTumblrDownloader.downloadsDir ?: mTumblrDownloader.downloadsDirectory()

        v.findViewById<Button>(R.id.fetch_button)!!.setOnClickListener {
            val host = mHostEditText.text.toString().trim()
            // A blank or all-space host only sets the status line and never reaches the
            // downloader.
            if (host.isEmpty()) {
                mStatusTextView.setText(R.string.host_missing)
            } else {
                mTumblrDownloader.fetchPosts(host, number(mStartEditText), number(mNumEditText), type())
            }
        }

        mDownloadButton.setOnClickListener {
            // While a download runs, the same button cancels it.
            if (mTumblrDownloader.isDownloading) {
                mTumblrDownloader.cancelDownload()
            } else {
                mTumblrDownloader.downloadPosts(mHostEditText.text.toString().trim(), number(mStartEditText),
                        number(mNumEditText), type())
            }
        }

        v.findViewById<Button>(R.id.choose_folder_button)!!.setOnClickListener {
            // Started from the fragment, so the picker's result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(Intent(context, DirectoryPicker::class.java), DirectoryPicker.PICK_DIRECTORY)
        }

        mAdapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1)
        val listView = v.findViewById<ListView>(R.id.downloaded_list_view)!!
        listView.adapter = mAdapter
        // A row's position is also the post's index in the downloader, because rows are appended
        // in the order onFileDownloaded reports them and the list is cleared when each download
        // starts.
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(ImagePagerActivity.newIntent(context, position))
        }

        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker or missing data leaves the folder as it was.
        if (requestCode == DirectoryPicker.PICK_DIRECTORY && resultCode == Activity.RESULT_OK && data != null) {
            mTumblrDownloader.downloadsDir = data.getStringExtra(DirectoryPicker.CHOOSEN_DIRECTORY)
            mFolderTextView.text = mTumblrDownloader.downloadsDir
        }
    }

    // An empty or non-numeric field counts as 0.
    private fun number(editText: EditText): Int {
        // toIntOrNull keeps a sign, so -3 passes through as -3, while 12a or a number past Int
        // range gives 0.
        return editText.text.toString().toIntOrNull() ?: 0
    }

    private fun type(): String {
        // Any checked id other than the video button, including none at all (-1), asks for photos.
        return if (mTypeRadioGroup.checkedRadioButtonId == R.id.video_radio_button) "video" else "photo"
    }

    override fun onPostsFetched(count: Int) {
        mStatusTextView.text = getString(R.string.posts_found, count)
    }

    override fun onPreExecute() {
        // Clearing here lets a repeated download rebuild the list from scratch, so rerunning it
        // shows each post once.
        mAdapter.clear()
        mProgressBar.progress = 0
        mDownloadButton.setText(R.string.cancel)
        mStatusTextView.setText(R.string.downloading)
    }

    override fun onPostExecute() {
        mDownloadButton.setText(R.string.download)
        mStatusTextView.setText(R.string.download_finished)
    }

    override fun onProgressUpdate(total: Int, downloadSize: Int) {
        if (downloadSize > 0) {
            // Integer percent: 1 of 3 gives 33 and 3 of 3 gives 100; a zero size is skipped so
            // nothing is divided by zero.
            mProgressBar.progress = total * 100 / downloadSize
        }
    }

    override fun onFileDownloaded(itemIndex: Int?) {
        // The name is looked up by index in the downloader's posts; a null index or post throws
        // here.
        mAdapter.add(mTumblrDownloader.getPost(itemIndex!!)!!.getName())
    }

    override fun onCancelled() {
        mDownloadButton.setText(R.string.download)
        mStatusTextView.setText(R.string.download_cancelled)
    }
}
