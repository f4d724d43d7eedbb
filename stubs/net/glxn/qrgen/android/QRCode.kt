// Stand-in for QRGen's Android module (net.glxn.qrgen.android), which no registry serves here;
// it encodes with the served zxing core. Only the members that PinActivity calls.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

class QRCode private constructor(private val text: String) {

    /**
     * The text as a QR code, one black or white pixel per module scaled to SIZE.
     */
    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private const val SIZE = 250

        @JvmStatic
        fun from(text: String) = QRCode(text)
    }
}
