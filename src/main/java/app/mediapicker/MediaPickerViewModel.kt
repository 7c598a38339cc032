/*
 * Holds the picked media items in insertion order, inside a ViewModel so the list outlives
 * configuration changes.
 */
package app.mediapicker

import androidx.lifecycle.ViewModel

class MediaPickerViewModel : ViewModel() {
    val selectedFiles = mutableListOf<MediaItem>()

    /**
     * Appends without checking for duplicates, and removeFile drops only the first equal entry.
     */
    fun addFile(mediaFile: MediaItem) {
        this.selectedFiles.add(mediaFile)
    }

    fun clearFiles() {
        this.selectedFiles.clear()
    }

    fun removeFile(mediaFile: MediaItem) {
        this.selectedFiles.remove(mediaFile)
    }
}
