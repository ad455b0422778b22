package com.conviva.instrumentation.tracker

import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The HttpsURLConnection wrapper: the app's casts and TLS calls keep working, every call goes through the same
 *  delegate as InstrumentedHttpURLConnection's.
 **/
@Suppress("DELEGATED_MEMBER_HIDES_SUPERTYPE_OVERRIDE")
internal class InstrumentedHttpsURLConnection(
        url: URL, urlc: HttpsURLConnection
) : HttpsURLConnection(url), InstrumentedURLConnection by InstrumentedHttpURLConnection(url, urlc)
