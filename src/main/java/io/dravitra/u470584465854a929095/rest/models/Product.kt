/*
 * Product details with prices, a current price, images and links.
 */
package io.dravitra.u470584465854a929095.rest.models

import io.dravitra.server.groupbuy.models.mongodb.Price

data class Product(
        val type: String? = null,
        val name: String? = null,
        val description: String? = null,
        val prices: List<Price>? = emptyList(),
        val currentPrice: Price? = null,
        val productImages: List<Image>? = emptyList(),
        val productLinks: List<String>? = emptyList())
