/*
 * Helpers shared by the instrumentation: float rounding, and wrappers that report a failure
 * through a callback before rethrowing it.
 */
@file:JvmName("UrlConnectionInstrumentationKt")

package com.conviva.instrumentation.tracker

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.reflect.KFunction

internal fun Float.roundTo(numFractionDigits: Int): Float {
    return try {
        // For 3.14159f.roundTo(2) the factor is 100, 314.159 rounds to 314, and the result is
        // 3.14. A NaN makes roundToInt throw, and the value comes back unchanged.
        val factor = 10.0.pow(numFractionDigits.toDouble())
        ((this * factor).roundToInt()).toFloat() / factor.toFloat()
    } catch (e: Exception) {
        this
    }
}

fun <T> wrapWithTryCatch(fallback: KFunction<Unit>, function: () -> T): T {
    return try {
        function.invoke()
    } catch (e: Exception) {
        (fallback as (Exception) -> Unit).invoke(e)
        // Rethrowing keeps the failure visible to the caller. Only Exception is caught, so Errors
        // bypass the callback.
        throw e
    }
}

fun <T> wrapWithTryCatch(param: Any?, fallback: KFunction<Unit>, function: () -> T): T {
    return try {
        function.invoke()
    } catch (e: Exception) {
        (fallback as (Any?, Exception) -> Unit).invoke(param, e)
        throw e
    }
}
