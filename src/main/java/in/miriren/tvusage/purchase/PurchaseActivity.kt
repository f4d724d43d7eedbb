/*
 * Shows a purchase screen whose button starts the premium billing flow through the injected
 * PurchaseManager. It closes itself on resume once the manager reports premium as owned, including
 * after returning from the billing flow.
 */
package `in`.miriren.tvusage.purchase

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import `in`.miriren.tvusage.R

import org.koin.android.ext.android.inject

class PurchaseActivity : AppCompatActivity() {
    private val purchaseManager: PurchaseManager by inject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        findViewById<MaterialButton>(R.id.purchase_button).setOnClickListener {
            purchaseManager.purchasePremium(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (purchaseManager.isPremiumAppPurchased()) finish()
    }
}
