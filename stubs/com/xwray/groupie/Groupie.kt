// Stand-in for the Groupie library (com.xwray.groupie), which no registry serves here.
// Only the members that the app calls: a RecyclerView adapter over sections of items.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

/**
 * One row of the list: its layout, and how its views are filled.
 */
abstract class Item<VH : GroupieViewHolder>(private val id: Long = 0) {

    abstract fun bind(viewHolder: VH, position: Int)

    abstract fun getLayout(): Int

    open fun getId(): Long = id

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = GroupieViewHolder(itemView) as VH
}

/**
 * An ordered run of items; the adapter shows its sections one after another.
 */
class Section {
    internal val items = mutableListOf<Item<*>>()
    internal var adapter: GroupAdapter<*>? = null

    fun update(newItems: Collection<Item<*>>) {
        items.clear()
        items.addAll(newItems)
        adapter?.notifyDataSetChanged()
    }

    fun add(item: Item<*>) {
        items.add(item)
        adapter?.notifyDataSetChanged()
    }
}

fun interface OnItemClickListener {
    fun onItemClick(item: Item<*>, view: View)
}

fun interface OnItemLongClickListener {
    fun onItemLongClick(item: Item<*>, view: View): Boolean
}

class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val sections = mutableListOf<Section>()
    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null

    fun add(section: Section) {
        section.adapter = this
        sections.add(section)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        onItemLongClickListener = listener
    }

    fun getItem(position: Int): Item<*> = sections.flatMap { it.items }[position]

    override fun getItemCount(): Int = sections.sumOf { it.items.size }

    override fun getItemId(position: Int): Long = getItem(position).getId()

    // The layout is the view type, so holders are only reused for items of the same layout.
    override fun getItemViewType(position: Int): Int = getItem(position).getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        val item = sections.flatMap { it.items }.first { it.getLayout() == viewType }
        return item.createViewHolder(itemView) as VH
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position) as Item<VH>
        item.bind(holder, position)
        holder.itemView.setOnClickListener { view -> onItemClickListener?.onItemClick(item, view) }
        holder.itemView.setOnLongClickListener { view ->
            onItemLongClickListener?.onItemLongClick(item, view) ?: false
        }
    }
}
