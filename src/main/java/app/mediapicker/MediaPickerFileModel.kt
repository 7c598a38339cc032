/*
 * Pairs a media item with a changeable flag that marks whether it is currently selected.
 */
package app.mediapicker

data class MediaPickerFileModel(
    val mediaFile: MediaItem,
    var isSelected: Boolean,
)
