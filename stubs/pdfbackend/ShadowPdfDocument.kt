// Stand-in for the platform's PDF backend, which Robolectric lacks (its PdfDocument has no native
// document, so startPage throws "document is closed!"): a Robolectric shadow of PdfDocument for just
// the members an export calls. Each page's canvas records drawText and drawLine; writeTo writes a
// minimal PDF 1.4 (standard Helvetica, WinAnsi/Latin-1 text, one content stream per page).
// Registered for every run through `shadows=` in src/test/resources/robolectric.properties.
package pdfbackend

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class RecordingCanvas(private val pageHeight: Int) : Canvas() {
        val content = StringBuilder()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            content.append("BT /F1 ${number(paint.textSize)} Tf ${number(x)} ${number(pageHeight - y)} Td ($escaped) Tj ET\n")
        }

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            content.append("${number(startX)} ${number(pageHeight - startY)} m ${number(stopX)} ${number(pageHeight - stopY)} l S\n")
        }

        private fun number(value: Float) = String.format(Locale.ROOT, "%.2f", value)
    }

    private val pages = mutableListOf<PdfDocument.Page>()

    /**
     * Unlike the platform PdfDocument, which throws IllegalStateException when the document is
     * closed or a page is still open, this shadow starts a page without checks.
     */
    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(RecordingCanvas(pageInfo.pageHeight), pageInfo)

    /**
     * Stores any page it is given, even one already finished; the platform rejects a page that is
     * not the current one.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = pdf.write(text.toByteArray(Charsets.ISO_8859_1))
        fun addObject(body: String) {
            offsets += pdf.size()
            write("${offsets.size} 0 obj\n$body\nendobj\n")
        }

        write("%PDF-1.4\n")
        addObject("<< /Type /Catalog /Pages 2 0 R >>")
        addObject("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        addObject("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, page ->
            addObject(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.info.pageWidth} ${page.info.pageHeight}] " +
                    "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>"
            )
            val content = (page.canvas as RecordingCanvas).content.toString().toByteArray(Charsets.ISO_8859_1)
            addObject("<< /Length ${content.size} >>\nstream\n${String(content, Charsets.ISO_8859_1)}\nendstream")
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
        pages.clear()
    }
}
