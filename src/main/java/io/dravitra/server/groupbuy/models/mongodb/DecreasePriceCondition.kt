/*
 * Holds an optional minimum buyer count and price decrease, both null by default.
 */
package io.dravitra.server.groupbuy.models.mongodb

data class DecreasePriceCondition(
        val minimumBuyers: Int? = null,
        val priceDecrease: Int? = null
)
