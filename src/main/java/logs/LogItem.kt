/*
 * Groupie inflates the row from getLayout, then calls bind, which puts this item's text into the
 * row's log_text view.
 */
package logs

import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import `in`.miriren.tvusage.R

/**
 * One line of the critical logs list.
 */
class LogItem(private val text: String) : Item<GroupieViewHolder>() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.log_text).text = text
    }

    override fun getLayout(): Int = R.layout.item_log
}
