/*
 * Models one step of a trip: optional dates, a description and a parent kept as a raw map, with
 * parentType saying how to read that map. parentBase turns the map into a typed Ride or Event when
 * asked. getActionStr gives a localized label for the parent type. Equality and hashing cover
 * every field plus the Base part.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.utils.GsonUtils.getGson

import java.util.Date

class TripStep(
    val tripId: Long?,
    var description: String?,
    var startDate: Date?,
    var endDate: Date?,
    val parent: Map<String, Any?>?,
    var parentId: String?,
    var parentType: TripStepParentType?
) : Base() {
    // Re-reads the raw parent map as the model its parent type names
    @get:GsonIgnore
    val parentBase: BaseImpl? get() {
        // Both the type and the map must be present; otherwise the result is null, as it is for
        // FREE through the else branch.
        return if (parentType != null && parent != null) {
            when (parentType) {
                // Writing the map back to JSON and parsing it again builds a typed Ride from
                // untyped map data, and builds a new object on each read.
                TripStepParentType.ROADBOOK -> getGson().fromJson(getGson().toJson(parent), Ride::class.java)
                TripStepParentType.EVENT -> getGson().fromJson(getGson().toJson(parent), Event::class.java)
                else -> null
            }
        } else null
    }

    /**
     * The when has no else, so adding an enum constant forces a new branch here; null maps to the
     * unknown label.
     */
    fun getActionStr(context: Context) =
        when (parentType) {
            TripStepParentType.ROADBOOK ->
                context.getString(R.string.roadbook)
            TripStepParentType.EVENT -> context.getString(R.string.event)
            TripStepParentType.FREE -> context.getString(R.string.free)
            null -> context.getString(R.string._unknown)
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        // Calling super.equals makes the fields held in Base count toward equality too.
        if (!super.equals(other)) return false

        other as TripStep

        if (tripId != other.tripId) return false
        if (description != other.description) return false
        if (startDate != other.startDate) return false
        if (endDate != other.endDate) return false
        // Map equality compares entries by content, not by identity.
        if (parent != other.parent) return false
        if (parentId != other.parentId) return false
        return parentType == other.parentType
    }

    /**
     * Uses the same fields as equals, with null counted as 0, so equal steps hash alike; keep both
     * in step.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (tripId?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (startDate?.hashCode() ?: 0)
        result = 31 * result + (endDate?.hashCode() ?: 0)
        result = 31 * result + (parent?.hashCode() ?: 0)
        result = 31 * result + (parentId?.hashCode() ?: 0)
        result = 31 * result + (parentType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TripStep(tripId=$tripId, description=$description, startDate=$startDate, endDate=$endDate, parent=$parent, parentId=$parentId, parentType=$parentType)"
    }
}
