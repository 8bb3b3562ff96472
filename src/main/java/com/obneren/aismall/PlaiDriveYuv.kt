/*
 * Copies three 4:2:0 planes into one NV21 array: the full Y plane, then interleaved chroma pairs.
 * Each sample is read by row and pixel stride from the buffer's current position, using absolute
 * reads that leave the position unchanged.
 */
package com.obneren.aismall

import java.nio.ByteBuffer

object PlaiDriveYuv {
    data class Plane(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

    fun nv21(width: Int, height: Int, planes: List<Plane>): ByteArray {
        /**
         * Even sizes make each chroma plane exactly half as wide and half as tall.
         */
        require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0 && planes.size == 3)
        val output = ByteArray(width * height * 3 / 2)
        planes.forEachIndexed { role, plane ->
            val planeWidth = if (role == 0) width else width / 2
            val planeHeight = if (role == 0) height else height / 2
            val base = plane.buffer.position()
            for (y in 0 until planeHeight) for (x in 0 until planeWidth) {
                val out = if (role == 0) y * width + x else {
                    // planes[2] fills even bytes and planes[1] odd ones; for width 4 and height 2,
                    // chroma x=1 lands at 10 and 11.
                    width * height + (y * (width / 2) + x) * 2 + if (role == 1) 1 else 0
                }
                output[out] = plane.buffer.get(base + y * plane.rowStride + x * plane.pixelStride)
            }
        }
        return output
    }
}
