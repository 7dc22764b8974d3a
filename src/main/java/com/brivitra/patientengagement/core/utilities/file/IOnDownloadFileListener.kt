/*
 * Receives how a file download ended: failure, success or cancellation.
 */
package com.brivitra.patientengagement.core.utilities.file

interface IOnDownloadFileListener {
    fun onFailure()
    fun onSuccess()
    fun onCancel()
}
