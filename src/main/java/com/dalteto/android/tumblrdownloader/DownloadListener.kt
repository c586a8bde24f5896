/*
 * Callback contract for a download task's start, progress, finish and cancellation.
 */
package com.dalteto.android.tumblrdownloader

interface DownloadListener<in Progress, in Result> {
    fun onPreExecute()
    fun onPostExecute(result: Result)
    fun onProgressUpdate(vararg progress: Progress)
    fun onCancelled(result: Result)
}
