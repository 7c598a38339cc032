/*
 * Main-thread step of AddFileToListCoroutine: registers the picked file with its possibly null
 * local copy.
 */
package com.zenvavan.glocomgo.ui.sms

import android.net.Uri

import kotlin.jvm.internal.Ref

fun AddFileToListUiStep(
    activity: SmsActivity,
    tmpFile: Ref.ObjectRef<Uri?>,
    fileUri: Uri,
    name: String
) {
    SmsActivity.addSelectedFileStatic(activity, tmpFile.element, fileUri, name)
}
