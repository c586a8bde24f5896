/*
 * Holds one post's media URL, type, blog host and local directory, and derives the local file name
 * from the URL; each setter returns the post so calls can be chained.
 */
package com.dalteto.android.tumblrdownloader

import java.io.File

class TumblrPost {
    private var mUrl: String? = null
    private var mFileDir: String? = null
    private var mHost: String? = null
    private var mType: Type = Type.PHOTO

    enum class Type {
        PHOTO, VIDEO
    }

    fun getHost(): String? { return mHost }

    fun setHost(host: String): TumblrPost {
        mHost = host
        return this
    }

    fun getType(): Type {
        return mType
    }

    fun setType(type: Type): TumblrPost {
        mType = type
        return this
    }

    /**
     * Throws NullPointerException until setUrl has been called, so getName also needs a URL first.
     */
    fun getUrl(): String {
        if (mUrl == null) throw NullPointerException()
        return mUrl as String
    }

    fun setUrl(url: String): TumblrPost {
        mUrl = url
        return this
    }

    fun getFileDir(): String? {
        return mFileDir
    }

    fun setFileDir(fileDir: String): TumblrPost {
        mFileDir = fileDir
        return this
    }

    fun getName(): String {
        var filename = "null"
        if (getType() == Type.PHOTO) {
            // File.name takes the text after the last slash, so ".../abc/tumblr_x1.jpg" gives
            // "tumblr_x1.jpg", with any query string kept.
            val file = File(getUrl())
            filename = file.name
        } else if (getType() == Type.VIDEO) {
            val regex = "(tumblr_\\w+)".toRegex()

            // Video names come from the last URL segment that is a tumblr_ id
            for (item in getUrl().split("/")) {
                if (!item.startsWith("tumblr_")) { continue }
                val name = regex.matchEntire(item)?.groups?.get(1)?.value
                // Only a whole segment of word characters matches, so "tumblr_x1.mp4" is skipped
                // while "tumblr_x1" becomes "tumblr_x1.mp4"; with no match the name stays "null".
                if (regex.matches(item)) {
                    filename = "$name.mp4"
                }
            }
        }

        return filename
    }
}
