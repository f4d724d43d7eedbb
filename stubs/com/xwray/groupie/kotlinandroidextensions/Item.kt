// Stand-in for Groupie's kotlinandroidextensions module (see ../Groupie.kt).
package com.xwray.groupie.kotlinandroidextensions

import android.view.View

/**
 * A view holder that hands out its root view, for findViewById.
 */
open class GroupieViewHolder(val containerView: View) : com.xwray.groupie.GroupieViewHolder(containerView)

abstract class Item(id: Long = 0) : com.xwray.groupie.Item<GroupieViewHolder>(id) {
    override fun createViewHolder(itemView: View): GroupieViewHolder = GroupieViewHolder(itemView)
}
