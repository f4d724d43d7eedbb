/*
 * Shows a static warning screen from its layout; tapping its one button closes the activity
 * without setting a result.
 */
package `in`.miriren.tvusage.usageaccesswarning

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R

class UsageAccessWarningActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage_access_warning)

        findViewById<MaterialButton>(R.id.i_understand_button).setOnClickListener {
            finish()
        }
    }
}
