package com.bradarel.app

/**
 * Hand a download requested in the WebView (its [url], Content-Disposition header and mime type)
 * to the activity's [Sharing].
 */
internal suspend fun shareDownloadFile(activity: MainActivity, url: String, cdHeader: String?, mime: String?) {
    // A null header or mime type is passed on unchanged.
    activity.sharing.shareDownload(url, cdHeader, mime)
}
