/*
 * Groupie item for one app's usage tile. bind writes the name, the formatted usage time and the
 * icon, and picks the error or white outline for the time button by comparing usage with the
 * optional limit. A focus listener on the card adds a stroke and scales the tile in. On focus loss
 * it removes the stroke and scales the tile back out. fillAfter keeps the last scale in place once
 * each animation ends.
 */
package `in`.miriren.tvusage.home

import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.convertDpToPx
import `in`.miriren.tvusage.getFormattedUsageTime

/**
 * The id goes to Groupie's Item as the item's identity. timeVisible and screenTimeLimit are
 * compared directly, so they must use the same unit.
 */
class UsageTileItem(
        id: Long,
        val itemPackageName: String,
        val appName: String,
        private val appIcon: Drawable?,
        val timeVisible: Long,
        private val screenTimeLimit: Long?
) : Item(id) {

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val formattedUsageTime = getFormattedUsageTime(timeVisible)
        viewHolder.containerView.findViewById<TextView>(R.id.app_name).text = appName
        viewHolder.containerView.findViewById<MaterialButton>(R.id.app_usage_time).text = formattedUsageTime
        // The check is strict: usage equal to the limit keeps the white styling, and a null limit
        // is never flagged. The else branch resets both colors because RecyclerView reuses views,
        // and a reused view would otherwise keep an earlier tile's error styling.
        if (screenTimeLimit != null && timeVisible > screenTimeLimit) {
            viewHolder.containerView.findViewById<MaterialButton>(R.id.app_usage_time).setStrokeColorResource(R.color.color_error)
            viewHolder.containerView.findViewById<MaterialButton>(R.id.app_usage_time).setIconTintResource(R.color.color_error)
        } else {
            viewHolder.containerView.findViewById<MaterialButton>(R.id.app_usage_time).setStrokeColorResource(R.color.tv_white)
            viewHolder.containerView.findViewById<MaterialButton>(R.id.app_usage_time).setIconTintResource(R.color.tv_white)
        }
        viewHolder.containerView.findViewById<ImageView>(R.id.app_icon).setImageDrawable(appIcon)
        // The icon view carries the package name as its tag, so whatever reads that view can tell
        // which app it shows.
        viewHolder.containerView.findViewById<ImageView>(R.id.app_icon).tag = itemPackageName

        viewHolder.containerView.findViewById<MaterialCardView>(R.id.usage_tile_card_view).setOnFocusChangeListener { v, hasFocus ->
            viewHolder.containerView.findViewById<MaterialCardView>(R.id.usage_tile_card_view).strokeWidth = convertDpToPx(viewHolder.containerView.resources, 4)
            if (hasFocus) {
                zoomInTile(viewHolder, v)
            } else {
                zoomOutTile(viewHolder, v)
            }
        }
    }

    private fun zoomOutTile(viewHolder: GroupieViewHolder, v: View) {
        viewHolder.containerView.findViewById<MaterialCardView>(R.id.usage_tile_card_view).strokeWidth = 0
        val anim = AnimationUtils.loadAnimation(viewHolder.containerView.context, R.anim.scale_out)
        v.startAnimation(anim)
        anim.fillAfter = true
    }

    private fun zoomInTile(viewHolder: GroupieViewHolder, v: View) {
        val anim = AnimationUtils.loadAnimation(viewHolder.containerView.context, R.anim.scale_in)
        v.startAnimation(anim)
        anim.fillAfter = true
    }

    override fun getLayout(): Int = R.layout.usage_tile
}
