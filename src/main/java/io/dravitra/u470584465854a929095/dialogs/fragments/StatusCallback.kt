/*
 * Declares a Serializable callback that receives a Status to post.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import io.dravitra.u470584465854a929095.rest.models.Status
import java.io.Serializable

interface StatusCallback : Serializable {
    fun onPostStatus(status: Status)
}
