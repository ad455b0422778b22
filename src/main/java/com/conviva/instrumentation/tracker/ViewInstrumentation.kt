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
                        val elementId = view.id.toString()
                        if (!TextUtils.isEmpty(className)) put("elementType", className)
                        if (!TextUtils.isEmpty(elementId)) put("elementId", elementId)
                        if (!TextUtils.isEmpty(classes)) put("elementClasses", classes)
                        if (!TextUtils.isEmpty(name)) put("elementName", name)
                        if (!TextUtils.isEmpty(text)) put("elementText", text)
                        if (!TextUtils.isEmpty(value)) put("elementValue", value)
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
