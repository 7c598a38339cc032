/*
 * Fills AccessibilityNodeInfoCompat collection and item data from Compose semantics. Explicit
 * CollectionInfo or CollectionItemInfo is copied across. Otherwise, for a selectable group, the
 * children that carry the Selected property are the items, and their on-screen spacing decides
 * whether the group is reported as one row or one column. The container path (applyCollectionInfo)
 * and the child path (applyCollectionItemInfo) each rebuild the same item list and orientation, so
 * they agree only while the group's children stay the same between the two calls.
 */
package app.accessibility

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.CollectionInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.CollectionItemInfoCompat
import kotlin.math.abs

// True when the summed distances between neighbouring items are larger along x than along y.
private fun hasConsistentSpacing(items: List<SemanticsNode>): Boolean {
    // With fewer than two items there are no pairs to sum, and returning early also keeps reduce
    // from throwing on an empty list.
    if (items.size < 2) return true
    // Example: centres (0,0), (100,5) and (200,0) give pair distances (100,5) and (100,5), which
    // sum to (200,10), so the items count as horizontal.
    val dist = items.zipWithNext { a, b ->
        Offset(
            abs(a.boundsInRoot.center.x - b.boundsInRoot.center.x),
            abs(a.boundsInRoot.center.y - b.boundsInRoot.center.y),
        )
    }.reduce { acc: Offset, o: Offset -> acc + o }
    // Equal sums count as vertical.
    return dist.y < dist.x
}

/**
 * Covers the two cases that applyCollectionInfo can describe: explicit collection info or a
 * selectable group.
 */
internal fun isCollection(node: SemanticsNode): Boolean {
    return node.config.getOrNull(SemanticsProperties.CollectionInfo) != null ||
        node.config.getOrNull(SemanticsProperties.SelectableGroup) != null
}

/**
 * A missing CollectionInfo counts as valid; only a negative row or column count is rejected.
 */
private fun isInvalidRange(info: CollectionInfo?) =
    (info != null) && ((info.rowCount < 0) || (info.columnCount < 0))

internal fun applyCollectionInfo(node: SemanticsNode, info: AccessibilityNodeInfoCompat) {
    val collectionInfo = node.config.getOrNull(SemanticsProperties.CollectionInfo)
    // Explicit collection info takes precedence, and the selectable-group fallback is skipped.
    if (collectionInfo != null) {
        info.setCollectionInfo(collectionInfo.toRangeInfo())
        return
    }
    val collectionItems = ArrayList<SemanticsNode>()
    if (node.config.getOrNull(SemanticsProperties.SelectableGroup) != null) {
        val children = node.children
        for (index in children.indices) {
            val childNode = children[index]
            // Only the presence of Selected matters here, not whether its value is true or false.
            if (childNode.config.contains(SemanticsProperties.Selected)) {
                collectionItems.add(childNode)
            }
        }
    }
    // With no qualifying children, the node's collection info is left unchanged.
    if (collectionItems.isNotEmpty()) {
        val isHorizontalStack = hasConsistentSpacing(collectionItems)
        // Horizontal items give 1 row by n columns, otherwise n rows by 1 column; for example,
        // three tabs side by side give 1 by 3.
        info.setCollectionInfo(
            CollectionInfoCompat.obtain(
                /* rowCount = */
                if (isHorizontalStack) 1 else collectionItems.size,
                /* columnCount = */
                if (isHorizontalStack) collectionItems.size else 1,
                /* hierarchical = */
                false,
                /* selectionMode = */
                0
            )
        )
    }
}

internal fun applyCollectionItemInfo(node: SemanticsNode, info: AccessibilityNodeInfoCompat) {
    // A node's own collection item info is applied as it is.
    val collectionInfo = node.config.getOrNull(SemanticsProperties.CollectionItemInfo)
    // There is no return here, so a position derived from a selectable parent below can replace
    // this value.
    if (collectionInfo != null) {
        info.setCollectionItemInfo(collectionInfo.toCollectionItemInfo(node))
    }
    // Inside a selectable group, the layout of the selected siblings decides whether
    // the item's position is given as a row or as a column index.
    val parent = node.parent ?: return
    val parentInfo = parent.config.getOrNull(SemanticsProperties.SelectableGroup)
    if (parentInfo != null) {

        val parentCollectionInfo =
            parent.config.getOrNull(SemanticsProperties.CollectionInfo)
        // A negative row or column count on the parent's own CollectionInfo stops the derived
        // position from being set.
        if (isInvalidRange(parentCollectionInfo)) return
        if (!node.config.contains(SemanticsProperties.Selected)) return
        val collectionItems = ArrayList<SemanticsNode>()
        val children = parent.children
        for (index in children.indices) {
            val childNode = children[index]
            if (childNode.config.contains(SemanticsProperties.Selected)) {
                collectionItems.add(childNode)
            }
        }
        if (collectionItems.isNotEmpty()) {
            val isHorizontalStack = hasConsistentSpacing(collectionItems)
            // The index counts only siblings that carry Selected, so the third such sibling gets
            // index 2 even if other children come before it.
            for (count in collectionItems.indices) {
                val childNode = collectionItems[count]
                // The node is matched by semantics id, not by object identity.
                if (childNode.id == node.id) {
                    CollectionItemInfoCompat.obtain(
                        /* rowIndex = */
                        if (isHorizontalStack) 0 else count,
                        /* rowSpan = */
                        1,
                        /* columnIndex = */
                        if (isHorizontalStack) count else 0,
                        /* columnSpan = */
                        1,
                        /* heading = */
                        false,
                        /* selected = */
                        childNode.config.getOrElse(SemanticsProperties.Selected) { false }
                    )?.let { info.setCollectionItemInfo(it) }
                }
            }
        }
    }
}

/**
 * Row and column counts are copied unchanged; the result is always non-hierarchical with selection
 * mode 0.
 */
private fun CollectionInfo.toRangeInfo(): CollectionInfoCompat {
    return CollectionInfoCompat.obtain(
        /* rowCount = */ this.rowCount,
        /* columnCount = */ this.columnCount,
        /* hierarchical = */ false,
        /* selectionMode = */ 0
    )
}

/**
 * Span values are copied unchanged, heading is always false, and selected falls back to false when
 * the node has no Selected property.
 */
private fun CollectionItemInfo.toCollectionItemInfo(node: SemanticsNode): CollectionItemInfoCompat {
    return CollectionItemInfoCompat.obtain(
        /* rowIndex = */ this.rowIndex,
        /* rowSpan = */ this.rowSpan,
        /* columnIndex = */ this.columnIndex,
        /* columnSpan = */ this.columnSpan,
        /* heading = */ false,
        /* selected = */ node.config.getOrElse(SemanticsProperties.Selected) { false }
    )
}
