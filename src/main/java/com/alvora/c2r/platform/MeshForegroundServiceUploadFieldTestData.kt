/*
 * Uploads prepared Field Test batches from inside the foreground service and writes the outcome to
 * the shared PrototypeMeshState field-data status. Batches come from opsRepository and go one at a
 * time through fieldTestUploadClient. Their receipts are summed into one success status, and any
 * exception replaces that with an error status. The caller's startId is passed on so the service
 * can decide whether to stop.
 */
package com.alvora.c2r.platform

/**
 * Uploads every prepared batch and publishes the outcome. Every path clears uploading, and the
 * finally block always gives the service a chance to stop.
 */
internal suspend fun MeshForegroundService.uploadFieldTestData(startId: Int) {
    try {
        try {
            val uploads = opsRepository.prepareFieldTestUploadBatches(installedVersionName())
            if (uploads.isEmpty()) {
                PrototypeMeshState.updateFieldDataStatus(
                    PrototypeMeshState.snapshot.value.fieldData.copy(
                        uploading = false,
                        lastMessage = "No Field Test session data to upload",
                        lastError = null
                    )
                )
            } else {
                var sessions = 0
                var events = 0
                var lastId = ""
                // Batches are sent in order. If one throws, the rest are skipped and the totals
                // from earlier batches are never published, because the catch writes only the
                // error. lastId ends as the final batch's receipt id.
                uploads.forEach { upload -> val receipt = fieldTestUploadClient.upload(upload)
                    sessions += receipt.sessionCount
                    events += receipt.eventCount
                    lastId = receipt.uploadId }
                PrototypeMeshState.updateFieldDataStatus(
                    PrototypeMeshState.snapshot.value.fieldData.copy(
                        uploading = false,
                        lastUploadAtEpochMillis = System.currentTimeMillis(),
                        lastUploadedSessionCount = sessions,
                        lastUploadedEventCount = events,
                        lastReceiptId = lastId,
                        lastMessage = "Uploaded $sessions session(s), $events event(s)",
                        lastError = null
                    )
                )
            }
        } catch (exception: Exception) {
            // A null message falls back to fixed text, and a longer message is cut to 160
            // characters.
            PrototypeMeshState.updateFieldDataStatus(
                PrototypeMeshState.snapshot.value.fieldData.copy(
                    uploading = false,
                    lastMessage = "",
                    lastError = exception.message?.take(160) ?: "Field Test upload failed"
                )
            )
        }
    } finally {
        // The service may stop itself once the upload is done and no mesh is running.
        stopServiceIfMeshIdle(startId)
    }
}
