package com.zenvavan.glocomgo.ui.sms

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

/**
 * Resolves the local copy of [fileUri] and then adds the file to the list on the main thread.
 */
suspend fun AddFileToListCoroutine(
    tmpFile: Ref.ObjectRef<Uri?>,
    activity: SmsActivity,
    fileUri: Uri,
    name: String
) {
    val copy = SmsActivity.getLocalFileCopy(activity, fileUri)
    // A failed or missing local copy leaves tmpFile null, and the list step receives that null.
    tmpFile.element = copy?.first
    // The list update runs on the main thread after the copy step finishes.
    withContext(Dispatchers.Main) {
        AddFileToListUiStep(activity, tmpFile, fileUri, name)
    }
}
