// Stand-in for the store's billing service: it lists the donate products "1" to "5", every one unpaid
// (status -1), and purchase() never pays. Only a test's own call to setStatus may change an item.
package billing

import android.app.Activity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class BillingConnection {
    class Product(
        val id: String,
        val description: String,
        val price: String,
        val type: String,
        val orderId: String?,
        val purchaseTime: Long,
        val purchaseState: Int,
    )

    class Products(val items: List<Product>)

    private val products = MutableStateFlow(
        (1..5).map { Product("$it", "Donation $it", "$$it.00", "inapp", null, 0L, -1) }
    )

    fun connection(): BillingConnection = this

    fun donates(): Flow<Products> = products.map { Products(it) }

    /** The store flow is not reachable here: the item stays unpaid. */
    fun purchase(activity: Activity, id: String) {}

    fun setStatus(id: String, purchaseState: Int) {
        products.value = products.value.map {
            if (it.id == id) Product(it.id, it.description, it.price, it.type, "test-order", System.currentTimeMillis(), purchaseState) else it
        }
    }
}
