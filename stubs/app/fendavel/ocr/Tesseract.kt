/*
 * Text recognition on this machine, in place of the phone's on-device recognition library: each
 * frame is handed to Debian's `tesseract` program (packages tesseract-ocr and tesseract-ocr-eng),
 * whose TSV output gives each word's text and box.
 */
package app.fendavel.ocr

import app.fendavel.phone.core.Recognizer
import app.fendavel.phone.core.Seen
import java.io.File
import java.io.IOException

object Tesseract : Recognizer {
    /** The words in an RGBA picture; none when the program can't be run. */
    override fun read(rgba: ByteArray, width: Int, height: Int): List<Seen> {
        val image = File.createTempFile("frame", ".ppm")
        return try {
            image.outputStream().buffered().use { out ->
                out.write("P6\n$width $height\n255\n".toByteArray())
                for (i in 0 until width * height) out.write(rgba, i * 4, 3)
            }
            val p = ProcessBuilder("tesseract", image.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = p.inputStream.bufferedReader().readLines()
            p.waitFor()
            // Level 5 rows are words: left, top, width and height, then the confidence and the text.
            rows.map { it.split("\t") }.filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
                .map { Seen(it[11], it[6].toInt(), it[7].toInt(), it[8].toInt(), it[9].toInt()) }
        } catch (e: IOException) {
            emptyList()
        } finally {
            image.delete()
        }
    }
}
