/*
 * Finds a link in a message text with Linkify and, for a web address, builds a preview: title,
 * description, canonical URL, a video flag and a scaled image, all stored on a UrlDetectItem.
 * Control runs from detectAndGetUrl to getUrl, whose FetchWebsiteData callback picks an image URL
 * and calls loadImage. loadImage posts a UrlDetectTask to queue, which downloads, scales and saves
 * the image and may post one retry through loadImage. cacheList holds items for getUrlFromCache
 * and restart. completitionMap, read under syncObj, decides whether a UrlSaveTask is posted for a
 * finished item. Callbacks run inside the preview callback or inside a queued task.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.text.util.Linkify
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.utils.link.FetchWebsiteData
import com.zalrebex.project.utils.link.LinkPreviewCallback
import com.zalrebex.project.utils.link.SourceContent
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

/**
 * The singleton's state is shared by every caller, and only the reads of completitionMap are
 * wrapped in syncObj.
 */
object UrlDetectManager {

    /**
     * Image downloads, their retries and save tasks are all posted to this one queue.
     */
    val queue = DispatchQueue("UrlDetectItem")
    /**
     * Items are added only when detectAndGetUrl runs with isCache true, and ressetUrlDetectManager
     * or clearAllCache clears them.
     */
    val cacheList: ArrayList<UrlDetectItem> = arrayListOf()
    /**
     * Keyed by item url; an entry makes a finished preview post a UrlSaveTask with that entry's
     * key and callback, and only ressetUrlDetectManager clears it.
     */
    private val completitionMap = java.util.HashMap<String, UrlDetectItem>()
    private val syncObj = Object()
    private var fetchWebsiteData = FetchWebsiteData()
    /**
     * Sentinel returned by both getImageUrl overloads when no image URL can be built; it is also
     * copied into item.error.
     */
    private var none = "NONE"

    /**
     * Matches 9 to 20 digits with an optional leading '+', for example "+123456789"; Linkify
     * prefixes each match with "tel:".
     */
    private var patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    private var emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}\$", Pattern.CASE_INSENSITIVE)

    /**
     * Only spanArray[0] decides the outcome. For a web URL the callback fires later, after the
     * preview or image work. Otherwise it fires synchronously with isLink true for tel or mailto
     * and false for no spans, and url stays unset.
     */
    fun detectAndGetUrl(context: Context?, text: String, key: String?, isCache: Boolean, completition: ((item: UrlDetectItem) -> Unit)? = null) {
        val spannableText = SpannableString(text)
        Linkify.addLinks(spannableText, Linkify.WEB_URLS)
        Linkify.addLinks(spannableText, patern, "tel:")
        Linkify.addLinks(spannableText, emailPattern, "mailto:")

        val spanArray = spannableText.getSpans(0, spannableText.length, URLSpan::class.java)
        // Phone numbers and e-mail addresses are links but get no web preview
        val tempReturn = spanArray.isNotEmpty() && (!spanArray[0].url.startsWith("tel:") && !spanArray[0].url.startsWith("mailto:"))
        val item: UrlDetectItem

        if (tempReturn) {
            val url = spanArray[0].url
            item = UrlDetectItem()
            item.isLink = true
            item.isInProgress.set(true)
            item.url = url
            item.key = key
            item.completition = completition
            // Cached before the fetch starts, so getUrlFromCache can return the item while
            // isInProgress is still true.
            if (isCache)
                cacheList.add(item)
            item.spans = spanArray
            getUrl(context, url, key, isCache, item, completition)
        } else {
            item = UrlDetectItem()
            if (spanArray.isNotEmpty()) {
                item.isLink = spanArray[0].url.startsWith("tel:")
                if (!item.isLink)
                    item.isLink = spanArray[0].url.startsWith("mailto:")
            } else {
                item.isLink = false
            }
            completition?.invoke(item)
        }
    }

    /**
     * With a null url or context nothing is fetched, so the item stays in progress and the
     * callback is never invoked.
     */
    private fun getUrl(context: Context?, url: String?, key: String?, isCache: Boolean, item: UrlDetectItem, completition: ((item: UrlDetectItem) -> Unit)?) {
        if (url != null && context != null) {
            fetchWebsiteData.makePreview(object : LinkPreviewCallback {
                override fun onPre() {

                }

                override fun onPos(result: SourceContent?, isNull: Boolean) {
                    item.desctiprion = result?.description
                    item.title = result?.title
                    // The title stays with the message's link (key is its message id), for the
                    // shared links list.
                    key?.let { ZangiEngine.getInstance().messageStorage.getMessageLink(it) }?.let { link ->
                        link.title = item.title
                        ZangiEngine.getInstance().messageStorage.updateMessageLink(link)
                    }
                    item.cannonicalUrl = result?.cannonicalUrl
                    // Any final URL containing "watch" anywhere sets isVideoUrl.
                    if (!TextUtils.isEmpty(result?.finalUrl)) {
                        val videoUrl = result!!.finalUrl!!
                        if (videoUrl.contains("watch")) {
                            item.isVideoUrl = true
                        }
                    }
                    val imageUrl = getImageUrl(result)

                    // No usable image: the callback fires at once with image null and error set to
                    // the sentinel.
                    if (imageUrl == none) {
                        item.error = none
                        synchronized(syncObj) {
                            val saveItem = completitionMap[item.url]
                            if (saveItem != null) {
                                val saveTask = UrlSaveTask(item, saveItem.key, saveItem.completition)
                                queue.postRunnable(saveTask)
                            }
                        }
                        completition?.invoke(item)
                    } else {
                        // Builds the fallback URL that UrlDetectTask tries if loading imageUrl
                        // fails.
                        val getImage = getImageUrl(result, imageUrl)
                        // The queued task holds the context only weakly; if it is collected, the
                        // get()!! in the scaling step throws and the unscaled bitmap is used.
                        val currentContext = WeakReference(context)
                        loadImage(currentContext, imageUrl, getImage, key, item, isCache, item.isVideoUrl, completition)
                    }
                }
            }, url)
        }
    }

    internal fun getImageUrl(content: SourceContent?): String {
        if (content != null) {
            if (content.images != null && content.images.size != 0) {
                val url = content.images[0]!!
                if (url.endsWith(".webp") || url.endsWith(".jp2") || url.endsWith(
                                ".jxr") || url.endsWith(".pjpg")) {
                    content.images.removeAt(0)
                    return getImageUrl(content)
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    return url
                } else {
                    return content.baseUrl + url
                }
            }
        }
        return none
    }

    internal fun getImageUrl(content: SourceContent?, url: String?): String {
        if (content != null && url != null) {
            var o = url
            if (url.startsWith("https://")) {
                o = url.replace("https://", "")
                o = if (o.startsWith("www."))
                    o.replace("www.", "")
                else o

                val newSplitt : Array<String> = o.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                o = if (newSplitt.size == 1)
                    content.url + "/" + newSplitt[0]
                else content.url + "/" + newSplitt[1]

            } else if (url.startsWith("http://")) {
                o = url.replace("http://", "")
                o = if (o.startsWith("www."))
                    o.replace("www.", "")
                else o
                val newSplitt : Array<String> = o.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                o = if (newSplitt.size == 1)
                    content.url + "/" + newSplitt[0]
                else content.url + "/" + newSplitt[1]

            } else if (url.startsWith("www.")) {
                o = url.replace("www.", "")
                val newSplitt : Array<String> = o.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                o = if (newSplitt.size == 1)
                    content.url + "/" + newSplitt[0]
                else content.url + "/" + newSplitt[1]
            }
            return o
        }
        return none
    }

    /**
     * Writes item.image as JPEG quality 85 to key.jpg in LINK_IMAGE_DIR, replacing any earlier
     * file and ignoring write errors. The callback runs even when key or image is null and nothing
     * was written.
     */
    class UrlSaveTask(var item: UrlDetectItem, var key: String?, var completition: ((UrlDetectItem) -> Unit)?) : Runnable {
        override fun run() {
            if (key != null && item.image != null) {
                try {
                    val dir = File(PathManager.LINK_IMAGE_DIR)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val mediaFile = File(dir, key + ".jpg")
                    val fos = FileOutputStream(mediaFile)
                    item.image!!.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                    fos.flush()
                    fos.close()
                } catch (e: Exception) {
                }
            }
            completition?.invoke(item)
            clearUrlFromCache(item.url)
        }

    }

    fun clearUrlFromCache(url: String?): UrlDetectItem? {
        return null
    }

    /**
     * Linear scan comparing with ==, so it returns the first item with an equal url, and a null
     * url matches an item whose url is null.
     */
    fun getUrlFromCache(url: String?): UrlDetectItem? {
        for (item in cacheList) {
            if (item.url == url) {
                return item
            }
        }
        return null
    }

    /**
     * Downloads one image URL, scales it and saves it under key. If that fails and urlWithBase is
     * set, it posts one retry with urlWithBase null, so the retry cannot chain again.
     */
    private class UrlDetectTask(var context: WeakReference<Context?>?, val url: String?, var urlWithBase: String?, var key: String?, var item: UrlDetectItem, var isCache: Boolean,
                                var isVideoUrl: Boolean, var completition: ((UrlDetectItem) -> Unit)?) : Runnable {

        override fun run() {
            url?.let {
                var bitmap: Bitmap? = null
                // Stays false when loading or scaling fails, so the base url is tried next
                var loaded = false
                var input: InputStream? = null
                var connection: HttpURLConnection? = null
                try {
                    // Substitutes the file name "maxresdefault.jpg" with "default.jpg" wherever it
                    // appears; other URLs are requested unchanged.
                    val thumbUrl = it.replace("maxresdefault.jpg", "default.jpg")
                    val url = URL(thumbUrl)
                    var urlConnection = url.openConnection() as HttpURLConnection
                    connection = urlConnection
                    val status = urlConnection.responseCode
                    var redirect = false
                    // Only 301, 302 and 303 are followed, and only for one hop; HttpURLConnection
                    // does not follow redirects that change protocol on its own.
                    if (status != HttpURLConnection.HTTP_OK) {
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER)
                            redirect = true
                    }
                    if (redirect) {
                        // get redirect url from "location" header field
                        val newUrl = urlConnection.getHeaderField("Location")
                        // get the cookie if need
                        val cookies = urlConnection.getHeaderField("Set-Cookie")
                        urlConnection.disconnect()
                        // open the new connnection again
                        urlConnection = URL(newUrl).openConnection() as HttpURLConnection
                        connection = urlConnection
                        urlConnection.setRequestProperty("Cookie", cookies)
                        urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
                        urlConnection.addRequestProperty("User-Agent", "Mozilla")
                        urlConnection.addRequestProperty("Referer", "google.com")
                    }
                    // For other error statuses inputStream throws an IOException, which is caught,
                    // leaving loaded false.
                    input = urlConnection.inputStream

                    // decodeStream returns null for data it cannot decode; mainBitmap.width then
                    // throws inside the inner try, so bitmap becomes null and scaled false.
                    val mainBitmap = BitmapFactory.decodeStream(input)
                    var scaled = true
                    try {
                        val color = ResourcesCompat.getColor(context?.get()!!.resources, R.color.link_image_background_color_when_transparent, null)
                        // Images up to 400x400 become a square thumb of simple_link_thumb_size.
                        // Larger ones use sizeH = 75% of the shorter screen side plus 4dp, and
                        // sizeW = sizeH/16*11 in integer math. Example: side 1080 and 4dp = 12px
                        // give sizeH 822 and sizeW 51*11 = 561.
                        if (mainBitmap.width <= 400 && mainBitmap.height <= 400) {
                            val w = MainApplication.mainContext.resources.getDimensionPixelOffset(R.dimen.simple_link_thumb_size)
                            bitmap = ZangiFileUtils.getLinkImage(mainBitmap, w, w, color, w, false)
                        } else {
                            val size = ProjectUtils.getScreenWithAndHeigth()
                            val sizeReal = Math.min(size[0], size[1])
                            val sizeH = 75 * sizeReal / 100 + ProjectUtils.dpToPx(4)
                            val sizeW = sizeH / 16 * 11
                            bitmap = ZangiFileUtils.getLinkImage(mainBitmap, sizeH, sizeW, color, 0, true)
                        }
                    } catch (e: Exception) {
                        bitmap = mainBitmap
                        scaled = false
                    }

                    // Only a scaled image is saved and counts as loaded; a scaling failure falls
                    // through to the base-URL retry.
                    if (scaled) {
                        if (key != null) {
                            try {
                                val dir = File(PathManager.LINK_IMAGE_DIR)
                                if (!dir.exists()) {
                                    dir.mkdirs()
                                }
                                val mediaFile = File(dir, "$key.jpg")
                                val fos = FileOutputStream(mediaFile)
                                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                                fos.flush()
                                fos.close()
                            } catch (e: Exception) {
                            }
                        }
                        input?.close()
                        loaded = true
                    }
                } catch (e: Exception) {

                } finally {
                    try {
                        input?.close()
                    } catch (e: Exception) {
                    }
                    connection?.disconnect()
                }

                // With no urlWithBase left, a failed load still completes the item, with either
                // the unscaled bitmap or null.
                if (!loaded && urlWithBase != null) {
                    loadImage(this@UrlDetectTask.context, urlWithBase!!, null, key, this@UrlDetectTask.item, isCache, isVideoUrl, completition)
                    return
                }

                // The image is set before isInProgress is cleared, so a reader that sees false
                // also sees the final image.
                this@UrlDetectTask.item.image = bitmap
                this@UrlDetectTask.item.isInProgress.set(false)


                synchronized(syncObj) {
                    val saveItem = completitionMap[this@UrlDetectTask.item.url]
                    if (saveItem != null) {
                        val saveTask = UrlSaveTask(this@UrlDetectTask.item, saveItem.key, saveItem.completition)
                        queue.postRunnable(saveTask)
                    }
                }
                // The save task is only posted here, so it runs on the queue after this callback.
                completition?.invoke(this@UrlDetectTask.item)
            }


        }
    }


    internal fun loadImage(context: WeakReference<Context?>?, url: String?, urlWithBase: String?, key: String?, item: UrlDetectItem, isCache: Boolean, isVideoUrl: Boolean, completition: ((UrlDetectItem) -> Unit)?) {
        val task = UrlDetectTask(context, url, urlWithBase, key, item, isCache, isVideoUrl, completition)
        queue.postRunnable(task)
    }

    /**
     * Tasks already posted still finish and invoke their callbacks, because they hold their own
     * items.
     */
    fun ressetUrlDetectManager() {
        cacheList.clear()
        completitionMap.clear()
    }

    /**
     * Leaves completitionMap intact, so pending save decisions still apply.
     */
    fun clearAllCache() {
        cacheList.clear()
    }

    /**
     * Refetches the preview for every cached item with the application context, reusing each
     * item's key and callback and overwriting its fields as results arrive.
     */
    fun restart() {
        for (item in cacheList) {
            getUrl(MainApplication.mainContext, item.url, item.key, true, item, item.completition)
        }
    }
}
