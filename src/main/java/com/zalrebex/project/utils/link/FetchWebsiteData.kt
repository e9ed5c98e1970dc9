/*
 * Loads a page with jsoup and collects what a link preview needs: title, description, canonical
 * address and image addresses. makePreview runs fetch on the shared pool and posts the result to
 * the main thread. fetch blocks on the network, so it belongs off the main thread.
 */
package com.zalrebex.project.utils.link

import com.zalrebex.zangi.MainApplication
import org.jsoup.Jsoup
import java.net.URL

/**
 * Fetches a web page (jsoup) and reads its preview data from the Open Graph and standard meta
 * tags, then reports it on the main thread.
 */
class FetchWebsiteData {

    /**
     * onPre runs on the caller's thread before the task is queued. onPos then runs on the main
     * thread, with isNull true exactly when fetch gave null.
     */
    fun makePreview(callback: LinkPreviewCallback, url: String) {
        callback.onPre()
        MainApplication.getExecutor().execute {
            val content = fetch(url)
            MainApplication.getMainHandler().post { callback.onPos(content, content == null) }
        }
    }

    /** The page's preview data, or null when it cannot be fetched. */
    fun fetch(url: String): SourceContent? {
        val address = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
        return try {
            // The 10-second timeout bounds the request, and redirects are followed, so
            // response.url() is the final address. Any failure, including an error status, makes
            // fetch return null.
            val response = Jsoup.connect(address).userAgent("Mozilla").followRedirects(true).timeout(10000).execute()
            val doc = response.parse()
            val content = SourceContent()
            content.url = address
            content.finalUrl = response.url().toString()
            val finalUrl = URL(content.finalUrl)
            content.baseUrl = finalUrl.protocol + "://" + finalUrl.host + "/"
            fun meta(vararg keys: String): String? {
                for (key in keys) {
                    // Keys are tried in order, each matched as either a property or a name
                    // attribute. An empty content counts as missing.
                    val value = doc.select("meta[property=$key], meta[name=$key]").attr("content")
                    if (value.isNotEmpty()) return value
                }
                return null
            }
            content.title = meta("og:title", "twitter:title") ?: doc.title().ifEmpty { null }
            content.description = meta("og:description", "description", "twitter:description")
            // The canonical address is og:url if present, else the link rel=canonical href, else
            // the final host.
            content.cannonicalUrl = meta("og:url") ?: doc.select("link[rel=canonical]").attr("href").ifEmpty { finalUrl.host }
            meta("og:image", "twitter:image")?.let { content.images.add(it) }
            for (img in doc.select("img[src]")) {
                // Each img src is added in document order after any og or twitter image,
                // unresolved, so there may be duplicates and relative paths.
                content.images.add(img.attr("src"))
            }
            content
        } catch (e: Exception) {
            null
        }
    }
}
