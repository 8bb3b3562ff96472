package com.obneren.aismall

import kotlin.math.sqrt

class PlaiDriveImpactDetector {
    private var previous = -1L
    private var peak = -1L
    private var triggered = -1L

    // Fires on one spike of at least 5 g, or on two spikes of at least 3 g 10–150 ms apart
    fun sample(
        x: Float,
        y: Float,
        z: Float,
        nanos: Long
    ): Boolean {
        if (!x.isFinite() || !y.isFinite() || !z.isFinite() ||
            nanos <= previous || nanos < 0
        ) {
            return false
        }
        previous = nanos
        // Nothing fires again for 30 s after a trigger.
        if (triggered >= 0 && nanos - triggered < 30_000_000_000L) return false
        // Magnitude in g: 49.03 m/s² on one axis gives 5.0.
        val magnitude = sqrt(
            x.toDouble() * x + y.toDouble() * y + z.toDouble() * z
        ) / 9.80665
        if (magnitude < 3.0) {
            // A sample below 3 g clears the first spike only once it is more than 150 ms old, so
            // lower readings may come between the two spikes.
            if (nanos - peak > 150_000_000L) peak = -1L
            return false
        }
        val dual = peak >= 0 && nanos - peak in 10_000_000L..150_000_000L
        if (magnitude >= 5.0 || dual) {
            triggered = nanos
            peak = -1L
            return true
        }
        peak = nanos
        return false
    }
}
