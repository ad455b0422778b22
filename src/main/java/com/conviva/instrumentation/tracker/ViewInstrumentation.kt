/*
 * Turns a clicked View into a map of descriptive attributes and broadcasts it as a click event.
 * Fields are gathered first and put into the map only when non-empty. Errors at either stage are
 * printed rather than thrown, so a click handler never fails because of this call.
 */
package com.conviva.instrumentation.tracker

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

class ViewInstrumentation {
    companion object {
        @JvmStatic
        fun onClick(view: View) {
            try {
                EventBroadcaster.sendBroadCast(EventBroadcaster.CLICK_EVENT, hashMapOf<String, Any?>().apply {
                    try {
                        val className = view.javaClass.simpleName

                        val name = try {
                            // When the view's id has no resource entry, such as View.NO_ID, this
                            // lookup throws and the name falls back to empty.
                            view.resources.getResourceEntryName(view.id)
                        } catch (e: Exception) {""}
                        var text = ""
                        if (view is Button) {
                            text = view.getText().toString()
                        } else if (view is TextView) {
                            text = view.getText().toString()
                        }
                        val value = ""
                        val classes = ""
                        // The id as decimal text is never empty, so VIEW_ID is always added, for
                        // example "-1" for View.NO_ID.
                        val elementId = view.id.toString()
                        if (!TextUtils.isEmpty(className)) put(Constants.VIEW_TYPE, className)
                        if (!TextUtils.isEmpty(elementId)) put(Constants.VIEW_ID, elementId)
                        if (!TextUtils.isEmpty(classes)) put(Constants.VIEW_CLASSES, classes)
                        if (!TextUtils.isEmpty(name)) put(Constants.VIEW_NAME, name)
                        if (!TextUtils.isEmpty(text)) put(Constants.VIEW_TEXT, text)
                        if (!TextUtils.isEmpty(value)) put(Constants.VIEW_VALUE, value)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
