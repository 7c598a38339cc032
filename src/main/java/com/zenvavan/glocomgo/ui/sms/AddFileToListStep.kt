/*
 * Passes a picked file and its local copy from tmpFile to SmsActivity.addSelectedFileStatic.
 */
package com.zenvavan.glocomgo.ui.sms

import android.net.Uri

import kotlin.jvm.internal.Ref

fun AddFileToListStep(
    activity: SmsActivity,
    tmpFile: Ref.ObjectRef<Uri?>,
    fileUri: Uri,
    name: String
) {
    SmsActivity.addSelectedFileStatic(activity, tmpFile.element, fileUri, name)
}
