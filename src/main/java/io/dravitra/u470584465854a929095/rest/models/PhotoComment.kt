/*
 * Groups a photo with optional message and tag entities as OkHttp request bodies.
 */
package io.dravitra.u470584465854a929095.rest.models

import okhttp3.RequestBody

data class PhotoComment (
    val photo: RequestBody,
    val message: RequestBody?,
    val tagEntities: RequestBody?
)
