/*
 * Text recognition on this machine, in place of the phone's on-device recognition library: each
 * frame is handed to Debian's `tesseract` program (packages tesseract-ocr and tesseract-ocr-eng),
 * whose TSV output gives each text line's box and its words.
 */
package app.fendavel.ocr

import app.fendavel.phone.core.Recognizer
import app.fendavel.phone.core.Seen
import java.io.File
import java.io.IOException

object Tesseract : Recognizer {
    /** The text lines in an RGBA picture; none when the program can't be run. */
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
            // Level 4 rows are lines and level 5 rows their words, both numbered by block, paragraph
            // and line; then come left, top, width and height, the confidence and the text.
            val cells = rows.map { it.split("\t") }.filter { it.size == 12 }
            val words = cells.filter { it[0] == "5" && it[11].isNotBlank() }.groupBy { it.subList(2, 5) }
            cells.filter { it[0] == "4" }.mapNotNull { l ->
                val w = words[l.subList(2, 5)] ?: return@mapNotNull null
                Seen(w.joinToString(" ") { it[11] }, l[6].toInt(), l[7].toInt(), l[8].toInt(), l[9].toInt())
            }
        } catch (e: IOException) {
            emptyList()
        } finally {
            image.delete()
        }
    }
}
