/*
 * Measures elapsed time: construction starts it and end stops it, while durationInMillis comes
 * from the nanoTime pair and the millisecond fields keep wall-clock times.
 */
package com.conviva.instrumentation.tracker

class Timer {
    var startTimeMillis = 0L
    var endTimeMillis = 0L
    private var startTimeNanos: Long = 0
    private var endTimeNanos: Long = 0

    init {
        start()
    }

    fun start() {
        startTimeMillis = System.currentTimeMillis()
        startTimeNanos = System.nanoTime()
    }

    fun end() {
        endTimeMillis = System.currentTimeMillis()
        endTimeNanos = System.nanoTime()
    }

    val durationInMillis: Float
        get() = ((endTimeNanos - startTimeNanos) / 1E6f).roundTo(3)
}
