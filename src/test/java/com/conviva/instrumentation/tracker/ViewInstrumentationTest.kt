/*
 * Checks the click event that ViewInstrumentation.onClick broadcasts for a Button with an id and
 * text. It also checks that EventBroadcaster delivers only to the most recently registered
 * callback, and to none after unRegister.
 */
package com.conviva.instrumentation.tracker

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ViewInstrumentationTest : TrackerTest() {

    private fun button() = Button(RuntimeEnvironment.getApplication()).apply {
        id = android.R.id.button1
        text = "Play"
    }

    @Test
    fun clickOnAButtonCarriesItsTypeIdNameAndText() {
        ViewInstrumentation.onClick(button())
        val (action, data) = events.single()
        assertEquals(EventBroadcaster.CLICK_EVENT, action)
        assertEquals("Button", data["elementType"])
        // elementId is the numeric id as a string, and elementName is the id's resource entry
        // name.
        assertEquals(android.R.id.button1.toString(), data["elementId"])
        assertEquals("button1", data["elementName"])
        assertEquals("Play", data["elementText"])
    }

    @Test
    fun eventsReachOnlyTheLastRegisteredCallbackAndNoneAfterUnRegister() {
        val later = ArrayList<String>()
        // This registration replaces the one from TrackerTest's setup, so the base events list
        // stays empty.
        EventBroadcaster.register(RuntimeEnvironment.getApplication()) { action, _ -> later.add(action) }
        ViewInstrumentation.onClick(button())
        EventBroadcaster.unRegister()
        ViewInstrumentation.onClick(button())

        assertEquals(listOf(EventBroadcaster.CLICK_EVENT), later)
        assertTrue(events.isEmpty())
    }
}
