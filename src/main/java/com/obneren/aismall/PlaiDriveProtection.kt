/*
 * Tracks protected recordings: files in the 사고영상 folder count as protected by location, others
 * once a marker file exists under a shared .protected folder.
 */
package com.obneren.aismall

import java.io.File
import java.io.IOException

object PlaiDriveProtection {
    fun marker(file: File): File {
        val inIncidentFolder = file.parentFile?.name == "사고영상"
        // Files inside 사고영상 use its parent, so both locations share one .protected folder.
        val plaiDriveRoot = if (inIncidentFolder) file.parentFile?.parentFile else file.parentFile
        return File(File(plaiDriveRoot, ".protected"), file.nameWithoutExtension)
    }

    fun contains(file: File): Boolean {
        return file.parentFile?.name == "사고영상" || marker(file).exists()
    }

    @Throws(IOException::class)
    fun mark(file: File, reason: String) {
        val markerFile = marker(file)
        if (!markerFile.parentFile!!.exists() && !markerFile.parentFile!!.mkdirs())
            error("사고영상 보호 정보를 저장하지 못했습니다.")
        // An existing marker is kept unchanged, and sync forces the reason onto disk.
        if (!markerFile.exists())
            markerFile.outputStream().use {
                it.write(reason.toByteArray())
                it.fd.sync()
            }
    }
}
