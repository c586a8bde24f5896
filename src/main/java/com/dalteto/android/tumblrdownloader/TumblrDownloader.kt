/*
 * Keeps one shared downloader that fetches a blog's post list on one background task and then
 * saves each post's file to storage on a second task. fetchPosts fills fetchedEntries, and
 * downloadPosts walks whatever that list holds, so a fetch must finish before a download has
 * anything to save. Progress flows from the download loop through publishProgress to every
 * registered listener. Files that finish are appended to mPosts on the main thread, where getPost
 * and getPostsSize read them. mTask holds the latest download so cancelDownload can stop it.
 */
package com.dalteto.android.tumblrdownloader

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.dalteto.android.tumblrdownloader.Helpers.TumblrFetchr
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.HashMap

class TumblrDownloader(private val mContext: Context?) {
    /**
     * Listeners are keyed by hashCode, so two listeners with equal hash codes count as one and the
     * later add is ignored.
     */
    private val mListeners = HashMap<Int, TumblrDownloaderListener>()
    private var fetchedEntries = mutableListOf<TumblrPost>()
    /**
     * Posts whose files are on disk, in the order they finished; a post's position here equals the
     * item index sent to onFileDownloaded.
     */
    private var mPosts = mutableListOf<TumblrPost>()
    private var mTask: DownloadPostsTask? = null
    var isDownloading: Boolean = false
    var host: String? = null
    var downloadsDir: String? = null

    companion object {
        private var msInstance: TumblrDownloader? = null

        @JvmStatic
        fun getInstance(context: Context?): TumblrDownloader? {
            // The first context's application context is kept, so no activity outlives its screen
            // here; later calls return the same instance whatever context they pass.
            if (msInstance == null) {
                msInstance = TumblrDownloader(context?.applicationContext)
            }

            return msInstance
        }
    }

    /**
     * Replaces fetchedEntries with the fetched list off the main thread, then reports the list's
     * size to every listener on the main thread, which is 0 when nothing came back.
     */
    fun fetchPosts(host: String, start: Int, num: Int, type: String) {
        this.host = host

        @SuppressLint("StaticFieldLeak")
        object : AsyncTask<Void, Int, Boolean>() {
            override fun doInBackground(vararg params: Void?): Boolean {
                val tumblrFetchr = TumblrFetchr(mContext)
                fetchedEntries = tumblrFetchr.fetchPosts(host, start, num, type).toMutableList()
                return fetchedEntries.size > 0
            }

            override fun onPostExecute(result: Boolean?) {
                mListeners.values.forEach {
                    it?.onPostsFetched(fetchedEntries.size)
                }
            }
        }.execute()
    }

    /**
     * Starts a new task over fetchedEntries from the last fetchPosts; mTask is replaced, so
     * cancelDownload reaches only the most recent task.
     */
    fun downloadPosts(host: String, start: Int, num: Int, type: String) {
        this.host = host
        mTask = DownloadPostsTask(host, start, num, type)
        mTask?.execute()
    }

    fun cancelDownload() {
        // With false the running thread is not interrupted: the task stops at its next isCancelled
        // check, in the read loop or after the current post, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        mTask?.cancel(false)
    }

    /**
     * Indexes straight into mPosts, so an index at or beyond getPostsSize throws rather than
     * returning null.
     */
    fun getPost(i: Int): TumblrPost? {
        return mPosts[i]
    }

    fun getPostsSize(): Int {
        return mPosts.size
    }

    /**
     * A null listener fails the containsKey check and throws NullPointerException; a listener
     * already present is left as it is.
     */
    fun addListener(tumblrDownloaderListener: TumblrDownloaderListener?) {
        if (!mListeners.containsKey(tumblrDownloaderListener?.hashCode())) {
            if (tumblrDownloaderListener != null) {
                mListeners[tumblrDownloaderListener.hashCode()] = tumblrDownloaderListener
            } else {
                throw NullPointerException()
            }
        }
    }

    fun removeListener(tumblrDownloaderListener: TumblrDownloaderListener?) {
        // Removal also goes by hashCode, so any listener with the same hash is removed; a null or
        // unknown listener changes nothing.
        if (mListeners.containsKey(tumblrDownloaderListener?.hashCode())) {
            mListeners.remove(tumblrDownloaderListener?.hashCode())
        }
    }

    inner class DownloadPostsTask(private val host: String, private val start: Int,
                                  private val num: Int, private val type: String) : AsyncTask<Void, Int, Boolean>() {
        override fun onPreExecute() {
            // Runs on the main thread before doInBackground, so getPostsSize drops to 0 as each
            // download starts.
            mPosts.clear()
            isDownloading = true

            mListeners.values.forEach {
                it?.onPreExecute()
            }
        }

        override fun onPostExecute(result: Boolean?) {
            isDownloading = false
            mListeners.values.forEach {
                it?.onPostExecute()
            }
        }

        /**
         * Listeners are told before isDownloading is cleared, so during onCancelled they still
         * read it as true, unlike onPostExecute, which clears it first.
         */
        override fun onCancelled() {
            mListeners.values.forEach {
                it?.onCancelled()
            }
            isDownloading = false
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // c counts only saved posts, so it gives each one its index in mPosts; a post that
            // fails or throws leaves c unchanged and the next post reuses that index.
            var c = 0
            for (tumblrPost in fetchedEntries) {
                try {
                    if (downloadPost(tumblrPost, c)) {
                        // Added on the main thread just ahead of the progress below, so a pager's
                        // count changes only with its notifyDataSetChanged.
                        Handler(Looper.getMainLooper()).post { mPosts.add(tumblrPost) }
                        publishProgress(-1, 0, c)
                        c += 1
                        // Pauses half a second after each saved file, including files that were
                        // already on disk.
                        Thread.sleep(500)
                    }
                    if (isCancelled) break
                } catch (ignore: Exception) {
                    // An exception from one post, such as a bad URL or an output file that cannot
                    // be opened, skips that post and moves on to the next.
                    continue
                }
            }

            // The result is true whether or not any post was saved.
            return true
        }

        // A total of -1 marks a finished file; otherwise values are bytes read and content length
        override fun onProgressUpdate(vararg values: Int?) {
            val total = values[0]!!
            val curr = values[1]!!
            val itemIndex = values[2]!!

            mListeners.values.forEach {
                if (total == -1) {
                    it?.onFileDownloaded(itemIndex)
                } else {
                    it?.onProgressUpdate(total, curr)
                }
            }
        }

        /**
         * Returns true when the file is on disk afterwards, including when it was already there.
         * Returns false when no stream is obtained, reading throws or the task is cancelled,
         * deleting the partial file in the last two cases. Example: with downloadsDir "/d", host
         * "blog" and name "a.jpg" the target is "/d/blog/a.jpg"; with downloadsDir null it is the
         * post's own fileDir plus "a.jpg".
         */
        fun downloadPost(tumblrPost: TumblrPost, itemIndex: Int): Boolean {
            val fileDir = tumblrPost.getFileDir()
            val fileName = tumblrPost.getName()
            val fullFilePath = if (downloadsDir != null) {
                val parentDir = File(downloadsDir, tumblrPost.getHost())
                File(parentDir.absolutePath, fileName)
            } else {
                File(fileDir, fileName)
            }

            val parentDir = fullFilePath.parentFile
            // The post keeps the directory its file really goes to, for the pager and share.
            tumblrPost.setFileDir(parentDir.absolutePath)

            // An existing file counts as downloaded, so a rerun skips the network and still
            // reports the post.
            if (fullFilePath.exists() && fullFilePath.isFile) {
                return true
            }

            if (!parentDir.mkdirs()) {
            }

            // Download the file
            val url = URL(tumblrPost.getUrl())
            val connection = url.openConnection() ?: return false
            connection.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko")

            connection.connect()
            // contentLength is -1 when the server sends no length, and that value is passed on to
            // listeners as the download size.
            val lengthOfFile = connection.contentLength

            val inputStream = connection.inputStream ?: return false

            // If the output file cannot be opened, the input stream is closed before the exception
            // reaches doInBackground, which skips the post.
            val output = try {
                FileOutputStream(fullFilePath.absoluteFile.toString())
            } catch (e: Exception) {
                inputStream.close()
                throw e
            }

            var total: Int = 0
            val data = ByteArray(1024)
            try {
                var count = inputStream.read(data)
                while (count != -1) {
                    // Checked once per 1 KB chunk so that cancelling stops a large file promptly;
                    // the partial file is deleted below.
                    if (isCancelled) break
                    total += count
                    // Progress is published before each write with the running byte count, e.g.
                    // 2048 of 5000 after two full chunks.
                    publishProgress(total, lengthOfFile, itemIndex)
                    output.write(data, 0, count)
                    count = inputStream.read(data)
                }
            } catch (ignore: Exception) {
                fullFilePath.delete()
                return false
            } finally {
                output.flush()
                output.close()
                inputStream.close()
            }

            if (isCancelled) {
                fullFilePath.delete()
                return false
            }

            // A final report with the end totals; for an empty body it is the only report, with 0
            // bytes read.
            publishProgress(total, lengthOfFile, itemIndex)

            return true
        }
    }

    fun downloadsDirectory(): String {
        // Returns the Download folder under the external storage root as an absolute path.
        return File(Environment.getExternalStorageDirectory().toString(), "Download").absolutePath.toString()
    }

    interface TumblrDownloaderListener {
        fun onPostsFetched(count: Int)
        fun onPreExecute()
        fun onPostExecute()
        fun onProgressUpdate(total: Int, downloadSize: Int)
        fun onFileDownloaded(itemIndex: Int?)
        fun onCancelled()
    }
}
