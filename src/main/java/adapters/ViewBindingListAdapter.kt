/*
 * A generic ListAdapter whose rows are view bindings. The two equality lambdas become the DiffUtil
 * callback that decides which rows are kept, moved or rebound when a new list is submitted. The
 * inflater list builds the row bindings, and bind fills a row from its item and position. Holder
 * only carries the binding, and the other adapter uses it too.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/** A ListAdapter whose rows are view bindings; every row uses the first inflater. */
class ViewBindingListAdapter<T : Any>(
    private val bindingInflaters: List<(LayoutInflater, ViewGroup?, Boolean) -> ViewBinding>,
    areItemsTheSame: (T, T) -> Boolean,
    private val bind: (ViewBinding, T, Int) -> Unit,
    areContentsTheSame: (T, T) -> Boolean,
) : ListAdapter<T, ViewBindingListAdapter.Holder>(object : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = areItemsTheSame(oldItem, newItem)
    override fun areContentsTheSame(oldItem: T, newItem: T) = areContentsTheSame(oldItem, newItem)
}) {
    class Holder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(bindingInflaters[viewType](LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder.binding, getItem(position), position)
}
