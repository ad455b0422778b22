/*
 * Tests the rules with no host app: Utils.collectAttributes filtering one fixed event against a
 * collect config, the NetworkRequestConfig block list and collect switches, and Timer rounding.
 * matches wraps one condition in a config that names only "x-app", so it returns true exactly when
 * that condition passes. The NetworkRequestConfig tests change shared state and set the block list
 * back to empty at the end, so later tests are not blocked.
 */
package com.conviva.instrumentation.tracker

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the events rest on: collect config, block list, Timer. */
class RulesTest {

    private val event = hashMapOf<String, Any?>(
        "targetUrl" to "https://api.example/v1/users",
        "method" to "POST",
        "responseStatusCode" to 200,
        "rqh" to hashMapOf("x-app" to "demo", "cookie" to "secret"),
        "rsh" to hashMapOf("content-type" to "application/json"),
        "rqb" to """{"user":{"name":"bob","age":3},"tags":["a","b"]}""",
        "rsb" to """[{"id":7},{"id":8}]""",
    )

    private fun collect(config: String) = Utils.collectAttributes(event, JSONArray(config))

    private fun matches(condition: String) = collect("""[{"rqh":["x-app"],"conditions":[$condition]}]""").containsKey("rqh")

    @Test
    fun matchingConditionKeepsTheNamedFieldsOfHeadersAndBodies() {
        val kept = collect(
            """[{"rqh":["X-App"],"rqb":["user.name","tags"],"rsb":["1.id"],
                 "conditions":[{"targetUrl":[["/orders","contains"]]},{"targetUrl":[["/users","contains"]]}]}]"""
        )
        // "X-App" in the config still picks the stored "x-app" header, and only named headers
        // survive, so "cookie" is gone.
        assertEquals("""{"x-app":"demo"}""", kept["rqh"].toString())
        // A dotted path such as "user.name" keeps only that leaf inside its parent and drops
        // "age". A whole-array path such as "tags" is kept as it is.
        assertEquals(JSONObject("""{"user":{"name":"bob"},"tags":["a","b"]}""").toString(), kept["rqb"].toString())
        // In "1.id" the first segment indexes the top-level array, so element 1, {"id":8}, is kept
        // under the key "1".
        assertEquals("""{"1":{"id":8}}""", kept["rsb"].toString())
        assertFalse(kept.containsKey("rsh"))
        assertEquals(200, kept["responseStatusCode"])
        assertEquals("POST", kept["method"])
    }

    @Test
    fun withNoMatchingConditionHeadersAndBodiesAreDropped() {
        // There are three ways of not matching: a failing condition, an entry with no conditions,
        // and an empty config. Each keeps only the three plain fields.
        for (config in listOf("""[{"rqh":["x-app"],"conditions":[{"targetUrl":[["/orders","contains"]]}]}]""", """[{"rqh":["x-app"]}]""", "[]")) {
            val kept = collect(config)
            assertEquals(setOf("targetUrl", "method", "responseStatusCode"), kept.keys)
        }
    }

    @Test
    fun operators() {
        assertTrue(matches("""{"method":[["POST","equal"]]}"""))
        assertFalse(matches("""{"method":[["GET","equal"]]}"""))
        assertTrue(matches("""{"responseStatusCode":[[200,"=="]]}"""))
        assertTrue(matches("""{"responseStatusCode":[[404,"!="]]}"""))
        assertFalse(matches("""{"responseStatusCode":[[200,"!="]]}"""))

        assertTrue(matches("""{"targetUrl":[["USERS","contains"]]}"""))
        // A bare value with no operator counts as contains, and contains ignores case, so "USERS"
        // matches "/users".
        assertTrue(matches("""{"targetUrl":["users"]}"""))
        assertFalse(matches("""{"targetUrl":[["","contains"]]}"""))
        assertTrue(matches("""{"method":[["*","equal"]]}"""))
        // a header condition names a header
        assertTrue(matches("""{"rqh":[["X-App","equal"]],"rsh":[["*","equal"]]}"""))
        assertFalse(matches("""{"rqh":[["x-other","equal"]]}"""))

        // Numeric operators compare the event's 200 against the given value: 200 > 199 holds, and
        // 200 < 200 does not.
        assertTrue(matches("""{"responseStatusCode":[[199,">"]]}"""))
        assertFalse(matches("""{"responseStatusCode":[[200,"<"]]}"""))
        assertTrue(matches("""{"responseStatusCode":[[200,">="]]}"""))
        assertTrue(matches("""{"responseStatusCode":[[200,"<="]]}"""))
        assertFalse(matches("""{"responseStatusCode":[[201,">="]]}"""))

        // one of a key's values is enough; every key must match
        assertTrue(matches("""{"method":[["GET","equal"],["POST","equal"]]}"""))
        assertFalse(matches("""{"method":[["POST","equal"]],"targetUrl":[["/orders","contains"]]}"""))
    }

    @Test
    fun blockListMatchesStarAndContainedEntriesAndIgnoresBlankOnes() {
        // The blank entry matches nothing, and "Tracking" matches "/tracking/" regardless of case.
        // The .m3u8 URL is blocked even though no entry names it.
        NetworkRequestConfig.setBlockList(listOf("", "Tracking"))
        assertFalse(NetworkRequestConfig.isBlocked("https://api.example/v1/users"))
        assertTrue(NetworkRequestConfig.isBlocked("https://x.example/tracking/1"))
        assertTrue(NetworkRequestConfig.isBlocked("https://cdn.example/video.m3u8"))
        NetworkRequestConfig.setBlockList(listOf("*"))
        assertTrue(NetworkRequestConfig.isBlocked("https://api.example/v1/users"))
        NetworkRequestConfig.setBlockList(emptyList())
    }

    @Test
    fun setCollectAttrTurnsOnTheNamedBodiesAndResetBlocksEverythingAndClearsIt() {
        // Naming "rsb" in any entry turns on only the response switch. Adding an entry with "rqb"
        // turns on the request switch as well.
        NetworkRequestConfig.setCollectAttr(JSONArray("""[{"rsb":["ok"]}]"""))
        assertFalse(NetworkRequestConfig.RQBCollectionEnabled)
        assertTrue(NetworkRequestConfig.RSBCollectionEnabled)
        NetworkRequestConfig.setCollectAttr(JSONArray("""[{"rsb":["ok"]},{"rqb":["name"]}]"""))
        assertTrue(NetworkRequestConfig.RQBCollectionEnabled)

        // After the reset every URL is blocked, the config is empty and both switches are off,
        // until setBlockList empties the list again.
        NetworkRequestConfig.resetBlockListCollectAttr()
        assertTrue(NetworkRequestConfig.isBlocked("https://api.example/v1/users"))
        assertEquals(0, NetworkRequestConfig.getCollectAttr().length())
        assertFalse(NetworkRequestConfig.RQBCollectionEnabled || NetworkRequestConfig.RSBCollectionEnabled)
        NetworkRequestConfig.setBlockList(emptyList())
        assertFalse(NetworkRequestConfig.isBlocked("https://api.example/v1/users"))
    }

    @Test
    fun timerGivesMillisecondsRoundedToThreeDecimals() {
        val timer = Timer()
        Thread.sleep(20)
        timer.end()
        val duration = timer.durationInMillis
        assertTrue(duration >= 20f && duration < 1000f)
        // This holds only for at most three decimals: 20.123 × 1000 rounds to 20123 and divides
        // back to 20.123, while 20.1234 would come back as 20.123.
        assertEquals(duration, (duration * 1000).roundToInt() / 1000f)
    }
}
