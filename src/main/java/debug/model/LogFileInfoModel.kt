/*
 * Holds one log file's id, name, date, size and modification timestamp.
 */
package debug.model

import java.util.UUID

data class LogFileInfoModel(
    val uid: UUID,
    val fileName: String,
    val fileDate: String,
    val fileSize: String,
    val lastModificationTimeStamp: Long,
)
