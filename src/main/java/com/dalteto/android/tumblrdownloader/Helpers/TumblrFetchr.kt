/*
 * Downloads a Tumblr blog's post list from its XML read API and turns it into TumblrPost entries
 * for downloading. fetchPosts requests the list in pages of at most 50 posts. getUrlData downloads
 * each page and follows one redirect. parsePosts walks the parsed document and hands photo and
 * video posts to getPhotoUrls or getVideoUrls, which pick media URLs at a fixed width. After each
 * page, every post collected so far gets the host and a target folder named after the host under
 * the external Download directory.
 */
package com.dalteto.android.tumblrdownloader.Helpers

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.dalteto.android.tumblrdownloader.TumblrPost
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

class TumblrFetchr(private val mContext: Context?) {
    private val TAG = "TumblrFetchr"

    /**
     * Appends to the caller's list instead of returning a new one, so repeated calls accumulate.
     * Only post elements whose type attribute is photo or video add entries, one per matching URL.
     */
    fun parsePosts(posts: MutableList<TumblrPost>, doc: Document) {
        var eElement: Element? = null
        // Merges adjacent text nodes so that the textContent reads below see each value whole.
        doc.documentElement.normalize()

        val nList = doc.getElementsByTagName("post")
        for (i in 0..nList.length - 1) {
            val nNode = nList.item(i)
            if (nNode.nodeType == Node.ELEMENT_NODE) {
                eElement = nNode as Element
                val postType = nNode.attributes.getNamedItem("type").textContent
                if (postType == "photo") {
                    val photoUrls = getPhotoUrls(eElement, PHOTO_WIDTH)

                    for (url in photoUrls) {
                        val tumblrPost = TumblrPost().setType(TumblrPost.Type.PHOTO).setUrl(url)
                        posts.add(tumblrPost)

                    }
                } else if (postType == "video") {
                    //  It would be better to extract video urls directly
                    val videoUrls = getVideoUrls(eElement, VIDEO_WIDTH)
                    for (url in videoUrls) {
                        val tumblrPost = TumblrPost().setType(TumblrPost.Type.VIDEO).setUrl(url)
                        posts.add(tumblrPost)
                    }
                }
            }
        }
    }

    /**
     * Keeps every photo-url whose max-width attribute equals maxWidth as a string. With 1280, a
     * photo offering only 500 and 400 sizes adds nothing, while a photoset with several 1280
     * entries adds each one.
     */
    fun getPhotoUrls(eElement: Element, maxWidth: Int): List<String> {
        val urls = ArrayList<String>()
        val photoUrls = eElement.getElementsByTagName("photo-url")
        val targetWidth = maxWidth.toString()
        for (i in 0..photoUrls.length - 1) {
            if (photoUrls.item(i).attributes.getNamedItem("max-width").textContent == targetWidth) {
                // TODO: get the item with max-width highest value, add it to urls (set?) and break?
                val photoUrl = photoUrls.item(i).textContent
                urls.add(photoUrl)
            }
        }
        return urls
    }

    /**
     * Returns at most one URL. The first video-player whose text contains, for 500, width='500' is
     * split on spaces, and the first token shaped like src="http..." supplies the quoted URL.
     */
    fun getVideoUrls(eElement: Element, maxWidth: Int): List<String> {
        val urls = ArrayList<String>()
        val videoUrls = eElement.getElementsByTagName("video-player")

        val videoUrlPattern = Regex("src=\"(http\\S+)\"")
        val targetWidthAttribute = "width='$maxWidth'"
        for (i in 0..videoUrls.length - 1) {
            val node: Node = videoUrls.item(i);
            if (node.textContent.contains(targetWidthAttribute)) {
                for (token in node.textContent.split(" ")) {
                    if (videoUrlPattern.matches(token)) {
                        val url = videoUrlPattern.matchEntire(token)?.groups?.get(1)?.value
                        if (url != null) {
                            urls.add(url)
                            return urls
                        }
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Treats num as an end offset, not a count: each pass requests min(num - postOffset, 50)
     * posts. With start 0 and num 120, the passes request 50 at 0, 50 at 50 and 20 at 100. A
     * failed page is only logged, and the offset still advances.
     */
    fun fetchPosts(host: String, start: Int, num: Int, type: String): List<TumblrPost> {

        val url = URL("http", host, "/api/read")
        val postsList = ArrayList<TumblrPost>()
        var postOffset = start
        val dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()

        while (postOffset < num) {
            var n = abs(num - postOffset)
            if (n > 50) {
                n = 50
            }

            val tumblrRequest: Uri = Uri.parse(url.toString()).buildUpon()
                    .appendQueryParameter("num", n.toString())
                    .appendQueryParameter("start", postOffset.toString())
                    .appendQueryParameter("type", type)
                    .build()

            try {
                val xmlData: String = getUrlData(tumblrRequest.toString())
                val doc: Document = dBuilder.parse(InputSource(StringReader(xmlData)))
                parsePosts(postsList, doc)
            } catch (e: Exception) {
                Log.e("ERROR", "${e.message}")
            }

            // Set dirs for each post
            val downloadsDirPath = File(Environment.getExternalStorageDirectory().toString(), "Download").absolutePath
            val targetDirPath = File(downloadsDirPath, tumblrRequest.host).absolutePath

            // Rewrites every post collected so far, not only the new page's posts. The values are
            // the same on each pass because the host never changes.
            for (post in postsList) {
                post.setFileDir(targetDirPath)
                post.setHost(tumblrRequest.host!!)
            }
            postOffset += n
        }

        return postsList
    }

    /**
     * Follows a single 301, 302 or 303 redirect through its Location header. Other non-OK statuses
     * go straight to reading the body, where HttpURLConnection throws for error codes.
     */
    @Throws(IOException::class)
    private fun getUrlData(urlSpec: String): String {
        val url = URL(urlSpec)
        var isRedirect = false
        var connection = url.openConnection() as HttpURLConnection
        // Limits each wait on a socket read to five seconds.
        connection.readTimeout = 5000
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                isRedirect = true;
            }
        }

        if (isRedirect) {
            // get redirect url from "location" header field
            val newUrl = connection.getHeaderField("Location");
            connection = URL(newUrl).openConnection() as HttpURLConnection
            connection.readTimeout = 5000
        }

        val inputStream = connection.inputStream
        val out = StringBuilder()
        val buffer = CharArray(1024)

        val reader = InputStreamReader(inputStream, "UTF-8")
        if (inputStream != null) {
            // Reads up to 1024 characters per call until read returns -1 at the end of the stream.
            var bytesRead = reader.read(buffer)

            while (bytesRead > 0) {
                out.append(buffer, 0, bytesRead)
                bytesRead = reader.read(buffer)
            }
            return out.toString()
        }
        return ""
    }

    /**
     * These widths must equal the API's max-width attribute and width='...' text exactly for any
     * URL to be picked.
     */
    companion object {
        const val PHOTO_WIDTH: Int = 1280
        const val VIDEO_WIDTH: Int = 500
    }
}
