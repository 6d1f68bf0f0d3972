package com.bradarel.app

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hands exported files to other apps through a chooser and the app's FileProvider. */
class Sharing(private val activity: Activity) {

    /** Fetches a download the page asked for and shares it; a failed fetch shares nothing. */
    suspend fun shareDownload(url: String, cdHeader: String?, mime: String?) {
        val bytes = withContext(Dispatchers.IO) {
            runCatching { URL(url).openStream().use { it.readBytes() } }
                .onFailure { Log.w(TAG, "download for sharing failed", it) }.getOrNull()
        } ?: return
        share(URLUtil.guessFileName(url, cdHeader, mime), bytes, mime ?: "application/octet-stream")
    }

    /** Writes [bytes] under cacheDir as [name] (its last path segment) and offers it to share. */
    fun share(name: String, bytes: ByteArray, mime: String) {
        val dir = File(activity.cacheDir, DIR).apply { mkdirs() }
        val file = File(dir, File(name).name).apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, file.name))
    }

    private companion object {
        const val TAG = "cart"
        /** The folder `R.xml.file_paths` shares. */
        const val DIR = "shared"
    }
}
