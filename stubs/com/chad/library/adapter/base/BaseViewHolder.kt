// Stand-in for the 2.x BaseViewHolder of the BaseRecyclerViewAdapterHelper library: the setters
// this app calls, each on the view with the given id.
package com.chad.library.adapter.base

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun setText(viewId: Int, value: CharSequence?): BaseViewHolder {
        itemView.findViewById<TextView>(viewId).text = value
        return this
    }

    fun setBackgroundColor(viewId: Int, color: Int): BaseViewHolder {
        itemView.findViewById<View>(viewId).setBackgroundColor(color)
        return this
    }
}
