/*
 * Gives model classes a default implementation of BaseImpl to extend. Identity, owner, access
 * level, dates and display fields are plain nullable properties. The body accessors return null,
 * and the actions do nothing or complete at once.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import io.dravitra.u470584465854a929095.rest.Backend
import java.util.Date
import rx.Observable

open class Base : BaseImpl {
    override var id: Long? = null
    override var idStr: String? = null
    override var type: String? = null
    override var accessControl: AccessControl? = null
    override var entityType: EntityType? = null
    override var owner: User? = null
    override var createdDate: Date? = null
    override var displayedName: String? = null
    override var displayedPhoto: Photo? = null

    /**
     * Reads always return null, so any value assigned here is lost unless a subclass overrides
     * both accessors.
     */
    override var bodyMessage: String?
        get() = null
        set(value) {
            // the base entity has no message body to store
        }

    override val bodyImageText: String?
        get() = null

    override val bodyImageURL: String?
        get() = null

    override fun onClick(context: Context) {

    }

    override fun update(backend: Backend): Observable<*> {
        // Completes at once without emitting, so subscribers only ever see onCompleted.
        return Observable.empty<Any>()
    }

    override fun toString(): String {
        // Falls back to an empty string when displayedName is null, so the result is never null.
        return displayedName ?: ""
    }

    override fun delete(backend: Backend) {

    }
}
