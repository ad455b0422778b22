/*
 * Holds process-wide settings for filtering network requests: a URL block list, and an attribute
 * array whose request-body and response-body keys switch on two collection flags. Every method
 * here synchronizes on one shared lock object. getNetworkRequestLock exposes that object, so
 * callers can hold it across several calls. setBlockList always puts back the built-in entries,
 * while resetBlockListCollectAttr replaces them with "*" and empties the attribute array in place.
 */
package com.conviva.instrumentation.tracker

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class NetworkRequestConfig {
    companion object {
        /**
         * Built-in entries, matched as case-insensitive substrings. setBlockList restores them
         * before adding caller entries. A repeated entry does not change the result of isBlocked.
         */
        private val BlockList = listOf(
            "pings.conviva.com",
            "/wsg",
            "/ctp",
            ".m3u8",
            ".mpd",
            ".ism",
            ".m4",
            ".mp4",
            ".ts",
            ".jpeg",
            ".jpg",
            ".png",
            ".bmp",
            "google-analytics.com",
            "googlesyndication.com",
            "googleapis",
            "stats.g.doubleclick",
            "chartbeat.com",
            "omtrdc.net",
            "app-measurement.com",
            "firebase",
            "newrelic",
            "bitmovin.com/impression",
            "bitmovin.com/analytics",
            "api.segment.io",
            "youbora",
            "hotjar",
            "mixpanel.com",
            "nr-data.net",
            "clevertap",
            "auryc",
            ".aac",
            ".vtt",
            ".googlevideo",
            "webp",
            "appsflyer",
            "facebook",
            "dynatrace",
            "mparticle",
            "npaw",
            "doubleclick",
            ".pdf",
            "bookkeeper",
            "kochava",
            "mp3",
            "marketingcloudapis",
            "demdex",
            "scorecardresearch",
            "lura.live",
            "perimeterx.net",
            "permutive.app",
            "segment.com",
            "vaicore.site",
            "boomtrain",
            "ketchcdn",
            "qualtrics",
            ".svg",
            "amplitude",
            "datadoghq",
            "branch.io",
            "hotjar",
            "splunkcloud"
        )
        /**
         * Seeded with the built-in entries, so only resetBlockListCollectAttr removes them.
         */
        private val blockedURLs = CopyOnWriteArrayList<String>().apply { addAll(BlockList) }
        private var collectAttr: JSONArray = JSONArray()
        /**
         * Derived by setCollectAttr from the attribute array and cleared by
         * resetBlockListCollectAttr.
         */
        var RQBCollectionEnabled: Boolean = false
       var  RSBCollectionEnabled: Boolean = false
        private val networkRequestLock = Any()

        /**
         * The same object guards every method below, so a caller synchronizing on it can make
         * several calls atomic.
         */
        fun getNetworkRequestLock()  = networkRequestLock


        @JvmStatic
        fun setBlockList(blockedURLList: List<String>) {
            synchronized(networkRequestLock) {
                // Clearing and refilling happen under the lock, so isBlocked never sees a
                // half-built list.
                blockedURLs.clear()
                blockedURLs.addAll(BlockList)
                blockedURLs.addAll(blockedURLList)
            }
        }

        // Blocked on "*", on an exact match, or when the URL contains a non-blank entry (case-insensitive)
        fun isBlocked(url: String): Boolean {
            synchronized(networkRequestLock) {
                return (blockedURLs.contains("*") or blockedURLs.contains(url) or blockedURLs.any {
                    it.trim().isNotEmpty() and url.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault()))
                })
            }
        }

        @JvmStatic
        fun setCollectAttr(attr: JSONArray) {
            synchronized(networkRequestLock) {
                // Keeps the caller's array itself, so a later reset empties that same array.
                collectAttr = attr
                RQBCollectionEnabled = Utils.hasKey(Constants.REQUEST_BODY, attr)
                RSBCollectionEnabled = Utils.hasKey(Constants.RESPONSE_BODY, attr)
            }
        }

        @JvmStatic
        fun getCollectAttr() : JSONArray {
            synchronized(networkRequestLock) {
                // Returns the stored array itself, not a copy.
                return collectAttr
            }
        }

        @JvmStatic
        fun resetBlockListCollectAttr() {
            synchronized(networkRequestLock) {
                RQBCollectionEnabled = false
                RSBCollectionEnabled = false
                // "*" blocks every URL until a new block list is set
                blockedURLs.clear()
                blockedURLs.add("*")
                // Removes entries from the front until none remain, emptying the stored array
                // rather than replacing it.
                while(collectAttr.length() > 0) {
                    collectAttr.remove(0)
                }
            }
        }
      }
}
