/*
 * Shows a list of package names in a RecyclerView, building each row with the inflater that
 * viewType picks by position and filling it with bind. Callers change the list directly:
 * submitList swaps it whole and redraws every row, while removeItem drops one row with an
 * animation.
 */
package adapter

import adapters.ViewBindingListAdapter.Holder
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/** The package names being cleaned; the top row drops as each app is done. */
class CleanAdapter(
    private val bindingInflaters: List<(LayoutInflater, ViewGroup?, Boolean) -> ViewBinding>,
    private val viewType: (Int) -> Int,
    private val bind: (ViewBinding, String, Int) -> Unit,
) : RecyclerView.Adapter<Holder>() {
    private val items = mutableListOf<String>()

    fun submitList(list: List<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun removeItem(position: Int) {
        // A position at or past the end is ignored; for items [a, b], removeItem(2) changes
        // nothing and removeItem(0) leaves [b].
        if (position < items.size) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = viewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(bindingInflaters[viewType](LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder.binding, items[position], position)
}
