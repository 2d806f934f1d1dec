/*
 * Binds each NodeBean to an item_list_node row. It shows the node's name and tints the name view
 * by state: 1 is grey, 2 is green, and any other value is white.
 */
package com.socks.app.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.socks.app.R
import com.socks.app.bean.NodeBean

class NodeListAdapter : BaseQuickAdapter<NodeBean, BaseViewHolder>(R.layout.item_list_node) {

    override fun convert(helper: BaseViewHolder, item: NodeBean?) {
        // A null item skips binding, so a recycled row keeps the previous item's text and colour.
        if (item != null) {
            helper.setText(R.id.nodeName, item.name)
            val background = when (item.state) {
                1 -> R.color.com_grey
                2 -> R.color.com_green
                else -> R.color.com_white
            }
            helper.setBackgroundColor(R.id.nodeName, mContext.resources.getColor(background))
        }
    }
}
