/*
 * View bindings for the donate screen and its rows, built on the shared LayoutBinding. Each one
 * looks its views up by id in the root once, when constructed, and its companion inflates the
 * layout and wraps the root.
 */
package com.mobile.common.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.mobile.common.R
import com.mobile.oneui.databinding.LayoutBinding
import com.mobile.oneui.databinding.Inflater

// View bindings of the donate screen's layouts.

class FragmentDonateBinding(root: View) : LayoutBinding(root) {
    val toolbar: Toolbar = view(R.id.toolbar)
    val rvDonates: RecyclerView = view(R.id.rvDonates)
    val donateStatus: TextView = view(R.id.donateStatus)

    /**
     * The companion's inflate is what a screen passes to its base class to build this binding.
     */
    companion object : Inflater<FragmentDonateBinding>(R.layout.fragment_donate, ::FragmentDonateBinding)
}

class RowDonateBinding(root: View) : LayoutBinding(root) {
    val icon: ImageView = view(R.id.icon)
    val title: TextView = view(R.id.title)
    val price: TextView = view(R.id.price)
    val status: ImageView = view(R.id.status)
    val buy: Button = view(R.id.buy)

    companion object : Inflater<RowDonateBinding>(R.layout.row_donate, ::RowDonateBinding)
}
