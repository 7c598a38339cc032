/*
 * Rounds bitmap corners through Glide's TransformationUtils, using a pixel radius fixed when the
 * transformation is built. The disk-cache key, equals and hashCode all depend on that pixel radius
 * alone. Glide therefore treats two instances with the same radius as one transformation.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Glide transformation that rounds a thumbnail's corners; the radius is given in dp and turned
 * into pixels with the context's display density.
 */
class RoundedCornerTransformation(context: Context, radiusDp: Int) : BitmapTransformation() {

    /**
     * Example: 8 dp at density 3 gives 24 px, and 6 dp at density 2.625 gives 15.75, which rounds
     * to 16.
     */
    private val radiusPx: Int = Math.round(radiusDp * context.resources.displayMetrics.density)

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return TransformationUtils.roundedCorners(pool, toTransform, radiusPx)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // The radius is added after the id as four big-endian bytes, so different radii are cached
        // separately.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radiusPx).array())
    }

    override fun equals(other: Any?): Boolean = other is RoundedCornerTransformation && other.radiusPx == radiusPx

    override fun hashCode(): Int = ID.hashCode() * 31 + radiusPx

    companion object {
        private const val ID = "app.image.RoundedCornerTransformation"
        private val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}
