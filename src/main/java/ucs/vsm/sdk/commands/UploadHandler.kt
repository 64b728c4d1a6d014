package ucs.vsm.sdk.commands

import java.io.FileNotFoundException

/**
 * Handles uploading of mission data.
 */
fun interface UploadHandler {
    /**
     * Performs the upload.
     * @param args Upload arguments.
     * @return The result of the upload.
     */
    @Throws(FileNotFoundException::class)
    suspend fun upload(args: UploadArgs): UploadResult
}
