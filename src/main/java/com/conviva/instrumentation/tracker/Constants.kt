/*
 * Shared constants: short string keys for request and response details, keys for view element
 * properties, a body-size limit, and the key for remote-config network request conditions.
 */
package com.conviva.instrumentation.tracker

object Constants {
    const val REQUEST_BODY = "rqb"
    const val TARGET_URL = "targetUrl"
    const val METHOD = "method"
    const val CONTENT_TYPE = "contentType"
    const val REQUEST_HEADERS = "rqh"
    const val REQUEST_SIZE = "requestSize"
    const val REQUEST_TIME_STAMP = "requestTimestamp"
    const val RESPONSE_TIME_STAMP = "responseTimestamp"
    const val RESPONSE_BODY = "rsb"
    const val RESPONSE_STATUS_CODE = "responseStatusCode"
    const val RESPONSE_STATUS_TEXT = "responseStatusText"
    const val RESPONSE_SIZE = "responseSize"
    const val RESPONSE_HEADERS = "rsh"
    const val DURATION = "duration"

    /**
     * A separate group of keys, for properties of a view element rather than a network exchange.
     */
    const val VIEW_TYPE = "elementType"
    const val VIEW_ID = "elementId"
    const val VIEW_CLASSES = "elementClasses"
    const val VIEW_NAME = "elementName"
    const val VIEW_TEXT = "elementText"
    const val VIEW_VALUE = "elementValue"

    /**
     * The only Int here; every other member is a String key.
     */
    const val MAX_BODY_SIZE_TO_PARSE = 10000
    const val REMOTE_CONFIG_NETWORK_REQUEST_CONDITIONS = "conditions"
}
