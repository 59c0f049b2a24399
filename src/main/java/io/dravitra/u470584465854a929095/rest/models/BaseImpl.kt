/*
 * Contract shared by the app's entities: identity, owner, access and display fields, plus click,
 * update and delete actions that take a Backend. fromJson parses into the runtime class of the
 * receiver, so a subclass instance yields a new instance of that subclass.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import io.dravitra.u470584465854a929095.rest.Backend
import java.io.Serializable
import java.util.Date
import rx.Observable

/**
 * What every entity exposes; Base gives defaults, BaseWall adds the wall actions.
 */
interface BaseImpl : Serializable {
    /**
     * id and idStr are separate properties; the like and comment calls in BaseWall parse idStr,
     * not id.
     */
    var id: Long?
    var idStr: String?
    var type: String?
    var accessControl: AccessControl?
    var entityType: EntityType?
    var owner: User?
    var createdDate: Date?
    var displayedName: String?
    var displayedPhoto: Photo?
    var bodyMessage: String?
    val bodyImageText: String?
    val bodyImageURL: String?

    fun onClick(context: Context)

    /**
     * Observable<*> leaves the element type to each implementation, while delete returns nothing
     * to observe.
     */
    fun update(backend: Backend): Observable<*>

    fun delete(backend: Backend)

    /**
     * An entity of this one's class read from JSON with the app's Gson.
     */
    fun fromJson(json: String): Any = io.dravitra.u470584465854a929095.utils.GsonUtils.getGson().fromJson(json, javaClass)
}
