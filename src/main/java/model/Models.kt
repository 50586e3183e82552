/*
 * Plain data types for apps, cleaning state, usage records, exceptions and donate products.
 */
package model

/**
 * isSelected is a var so a checkbox can flip it in place; being in the data class constructor, it
 * also counts in equals.
 */
data class AppItem(val packageName: String, val size: Long, var isSelected: Boolean)

enum class CleanState { LOADING, CLEANING, READY }

/** An app whose kill freed [freed] bytes at [time]. */
data class CleanedApp(val packageName: String, val freed: Long, val time: Long)

/** A stored cleaning record: [size] bytes freed by the app at [time]. */
data class UsageRecord(val packageName: String, val size: Long, val time: Long)

data class AppItemSource(val packageName: String)

/** A donate product; status -1 buyable, 1 purchased, 2 pending. */
data class DonateItem(
    val id: String,
    val description: String,
    val price: String,
    val type: String,
    val orderId: String?,
    val purchaseTime: Long,
    val status: Int,
)
