/*
 * Builds a PIN entry widget from the view_pin layout. Ten digit buttons append their labels to the
 * pin_mask field, two delete buttons trim its last character, and pin reads the field back as a
 * string. The field text is the only state, and each listener re-reads it at click time.
 */
package `in`.miriren.tvusage.pin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.chaos.view.PinView as ChaosPinView
import com.google.android.material.button.MaterialButton

import `in`.miriren.tvusage.R

import org.koin.core.KoinComponent

class PinView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attrs, defStyle), KoinComponent {

    init {
        // Inflation must come first, because every findViewById below looks up views from view_pin
        // inside this frame.
        View.inflate(context, R.layout.view_pin, this)
        listOf<MaterialButton>(
            findViewById(R.id.one_button),
            findViewById(R.id.two_button),
            findViewById(R.id.three_button),
            findViewById(R.id.four_button),
            findViewById(R.id.five_button),
            findViewById(R.id.six_button),
            findViewById(R.id.seven_button),
            findViewById(R.id.eight_button),
            findViewById(R.id.nine_button),
            findViewById(R.id.zero_button)
        ).forEach {
            it.setOnClickListener { view ->
                if (findViewById<ChaosPinView>(R.id.pin_mask).text?.length ?: 0 <= 4)
                    findViewById<ChaosPinView>(R.id.pin_mask).apply {
                        // The appended digit comes from the pressed button's own label, not from
                        // its id.
                        setText(findViewById<ChaosPinView>(R.id.pin_mask).text?.append((view as MaterialButton).text))
                    }
            }

        }
        listOf<MaterialButton>(
            findViewById(R.id.delete_left_button),
            findViewById(R.id.delete_right_button)
        ).forEach {
            it.setOnClickListener {
                val pinLength = findViewById<ChaosPinView>(R.id.pin_mask).text?.length ?: 0
                if (pinLength > 0) findViewById<ChaosPinView>(R.id.pin_mask).apply {
                    // Both delete buttons remove the final character. For example, at length 3,
                    // delete(2, 3) drops index 2.
                    setText(findViewById<ChaosPinView>(R.id.pin_mask).text?.delete(pinLength - 1, pinLength))
                }
            }
        }
        findViewById<MaterialButton>(R.id.one_button).requestFocus()
    }

    val pin: String get() = "${findViewById<ChaosPinView>(R.id.pin_mask).text}"
}
