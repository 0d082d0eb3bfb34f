/*
 * Plain stand-in for the phone's on-device text recognition library, which is not to be had
 * here and which no small replacement could match: it finds no text in any picture.
 */
package app.fendavel.ocr

import app.fendavel.phone.core.Recognizer
import app.fendavel.phone.core.Seen

object NoText : Recognizer {
    override fun read(rgba: ByteArray, width: Int, height: Int): List<Seen> = emptyList()
}
