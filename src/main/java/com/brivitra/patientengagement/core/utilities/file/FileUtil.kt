/*
 * Frees app storage: the cache folders are emptied but kept, while the temp folder under filesDir
 * is removed entirely.
 */
package com.brivitra.patientengagement.core.utilities.file

import android.content.Context
import java.io.File

object FileUtil {
    /** Deletes the files in the app's cache folders. */
    @JvmStatic
    fun cleanUpCacheFiles(context: Context) {
        // externalCacheDir and listFiles can both be null; either is then skipped.
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    /** Deletes the app's temporary files (downloads being written, shared copies). */
    @JvmStatic
    fun cleanUpTempFiles(context: Context) {
        File(context.filesDir, "temp").deleteRecursively()
    }
}
