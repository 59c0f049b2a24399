/*
 * Holds optional original and discount prices and a beforeDate, all null by default.
 */
package io.dravitra.server.groupbuy.models.mongodb

import java.util.Date

data class Price(
        val originalPrice: Int? = null,
        val discountPrice: Int? = null,
        val beforeDate: Date? = null
)
