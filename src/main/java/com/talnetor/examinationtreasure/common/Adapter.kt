/*
 * Generic RecyclerView adapter that shows a mutable list with an optional header and footer view
 * around it. Adapter positions are shifted by one when a header is set, so getItemViewType,
 * onBindViewHolder and remove convert between adapter positions and list indexes. Item rows are
 * inflated from idArray, indexed by the type that getType returns, and are bound through the
 * onBind lambda. Holder caches its child view lookups in the item view's tag.
 */
package com.talnetor.examinationtreasure.common

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * getType results index idArray, so they must lie in 0 until idArray.size.
 */
open class Adapter<T>(val bean: MutableList<T>, private val onBind: (Holder, List<T>, Int)->Unit, private val idArray: Array<Int>, private val getType: (T)->Int = {0})
    :RecyclerView.Adapter<Adapter.Holder>() {

    // Setting a view reports an insertion so RecyclerView adds the extra row.
    var headView: View? = null
        set(value) {
            field = value
            notifyItemInserted(0)
        }
    var footView: View? = null
        set(value) {
            field = value
            notifyItemInserted(itemCount - 1)
        }

    // Neither add nor clearAndFill notifies RecyclerView, so callers must do that themselves.
    fun add(t: T) {
        bean.add(t)
    }

    fun add(list: List<T>) {
        bean.addAll(list)
    }

    fun clearAndFill(list: List<T>) {
        bean.clear()
        add(list)
    }

    inline fun elementForEach(action : (T) -> Unit) {
        bean.forEach(action)
    }


    // Counts one extra row each for a header and a footer, so three items with only a header give
    // 4.
    override fun getItemCount(): Int {
        return if (headView == null || footView == null)
            if (headView == null && footView == null)
                bean.size
            else
                bean.size + 1
        else
            bean.size + 2
    }

    // With a header, position 2 maps to bean[1].
    override fun getItemViewType(position: Int): Int {
        return  if (position == 0 && headView != null)
            TYPE_HEADER
        else
        if (position == itemCount - 1 && footView!=null)
            TYPE_FOOTER
        else
            getType(bean[if (headView!=null) position - 1 else position])
    }

    fun indexAt(index: Int): T {
        return bean[index]
    }

    // Header and footer views are shown as they are, and only list rows reach onBind, with the
    // index corrected for the header.
    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (getItemViewType(position) != TYPE_HEADER && getItemViewType(position) != TYPE_FOOTER)
            onBind.invoke(holder, bean, if (headView != null) position - 1 else position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder: Holder
        if (headView != null && viewType == TYPE_HEADER)
            holder = Holder(headView!!)
        else if (footView != null && viewType == TYPE_FOOTER)
            holder = Holder(footView!!)
        else {
            val view = LayoutInflater.from(parent.context).inflate(idArray[viewType], parent, false)
            holder = Holder(view)
        }
        return holder
    }

    // The position is a list index. With a header, the adapter row is position + 1.
    fun remove(position: Int) {
        bean.removeAt(position)
        if (headView == null && footView == null) {
            notifyItemRemoved(position)
            // Rebinds the rows after the removed one so their positions stay current.
            if (position < itemCount)
                notifyItemRangeChanged(position, itemCount)
        } else {
            notifyItemRemoved(if (headView!=null) position + 1 else position)
            notifyDataSetChanged()
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The first lookup of an id calls findViewById and later lookups read the SparseArray kept
         * in the tag. Because a non-null tag is cast to SparseArray, the tag must not be used for
         * anything else.
         */
        fun <T : View> find(res: Int): T {
            val array : SparseArray<View>?
            if (itemView.tag == null) {
                array = SparseArray()
                itemView.tag = array
            } else
                array = itemView.tag as SparseArray<View>
            var view = array[res]
            if (view==null) {
                view = itemView.findViewById<T>(res)
                array.put(res, view)
            }
            return view as T
        }
    }

    companion object {
        const val TYPE_HEADER = 66
        const val TYPE_FOOTER = 77
    }

}
