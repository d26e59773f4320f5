/*
 * Stands in for android.graphics.pdf.PdfRenderer and PdfRenderer.Page (native on Android, absent
 * under Robolectric): the shadows, registered in robolectric.properties, hand the app's unchanged
 * calls to Apache PDFBox, which parses the real PDF for the page count and page sizes (points) and
 * draws the real page pixels into the app's Bitmap.
 */
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument
    internal lateinit var renderer: PDFRenderer
    private var input: ParcelFileDescriptor? = null

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Positional reads leave the descriptor's offset alone; the channel is never closed,
        // since that would close the descriptor, which the renderer's close() does.
        val channel = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteBuffer.allocate(channel.size().toInt())
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position().toLong()) >= 0) Unit
        document = Loader.loadPDF(bytes.array())
        renderer = PDFRenderer(document)
        this.input = input
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    /** Like the real renderer, closing it closes the descriptor it was given. */
    @Implementation
    fun close() {
        document.close()
        input?.close()
        input = null
    }

    @Implementation
    protected fun finalize() = Unit
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    /** Width in points, after the page's rotation. */
    @Implementation
    fun getWidth(): Int = size().first

    /** Height in points, after the page's rotation. */
    @Implementation
    fun getHeight(): Int = size().second

    private fun size(): Pair<Int, Int> {
        val page = owner.document.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) box.width.toInt() to box.height.toInt()
        else box.height.toInt() to box.width.toInt()
    }

    /**
     * Draws the page over the bitmap's pixels: with no transform the page is stretched over the
     * clip (the whole bitmap when null); a transform maps page points to bitmap pixels.
     */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val clip = destClip ?: Rect(0, 0, w, h)
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        g.background = Color(0, 0, 0, 0)
        g.clipRect(clip.left, clip.top, clip.width(), clip.height())
        if (transform != null) {
            val v = FloatArray(9).also { transform.getValues(it) }
            g.transform(AffineTransform(
                v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]
            ))
        } else {
            g.translate(clip.left, clip.top)
            g.scale(clip.width().toDouble() / getWidth(), clip.height().toDouble() / getHeight())
        }
        val target = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW
        owner.renderer.renderPageToGraphics(index, g, 1f, 1f, target)
        g.dispose()

        val src = layer.getRGB(0, 0, w, h, null, 0, w)
        val dst = IntArray(w * h)
        destination.getPixels(dst, 0, w, 0, 0, w, h)
        for (i in dst.indices) dst[i] = over(src[i], dst[i])
        destination.setPixels(dst, 0, w, 0, 0, w, h)
    }

    /** Source-over blend of two non-premultiplied ARGB pixels. */
    private fun over(s: Int, d: Int): Int {
        val sa = s ushr 24
        if (sa == 0) return d
        if (sa == 255) return s
        val da = (d ushr 24) * (255 - sa) / 255
        val oa = sa + da
        fun ch(shift: Int) = (((s shr shift) and 0xFF) * sa + ((d shr shift) and 0xFF) * da) / oa
        return (oa shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    @Implementation
    fun close() = Unit

    @Implementation
    protected fun finalize() = Unit
}
