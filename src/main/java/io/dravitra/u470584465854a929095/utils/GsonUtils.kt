/*
 * Builds one Gson on first use and exposes it both as a field and through getGson. For any value
 * declared as BaseWall, WallAdapter picks the concrete class from the JSON's "type" string, else
 * from its "entity_type", using the two maps below. It then hands the work back to Gson for that
 * class. Explicit @SerializedName keys, as in URLTag, take precedence over the naming policy.
 */
package io.dravitra.u470584465854a929095.utils

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import io.dravitra.u470584465854a929095.rest.models.BaseType
import io.dravitra.u470584465854a929095.rest.models.BaseWall
import io.dravitra.u470584465854a929095.rest.models.Display
import io.dravitra.u470584465854a929095.rest.models.EntityType
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.GsonIgnore
import io.dravitra.u470584465854a929095.rest.models.HashTag
import io.dravitra.u470584465854a929095.rest.models.Photo
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.Status
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.rest.models.URLTag
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.UserMentionTag
import java.lang.reflect.Type

/**
 * The app's one Gson, shared by Retrofit and the persistences: snake_case names, the server's
 * ISO-8601 dates, @GsonIgnore members skipped, and wall objects read as their concrete class.
 */
object GsonUtils {

    /**
     * DISPLAY and SIMPLE_DISPLAY both become Display; any type not listed here needs the
     * entity_type fallback, or parsing fails.
     */
    private val wallTypes = mapOf(
            BaseType.STATUS to Status::class.java,
            BaseType.DISPLAY to Display::class.java,
            BaseType.SIMPLE_DISPLAY to Display::class.java,
            BaseType.RIDE to Ride::class.java,
            BaseType.TEXT_WALL_MESSAGE to TextWallMessage::class.java,
            BaseType.PHOTO to Photo::class.java,
            BaseType.EVENT to Event::class.java,
            BaseType.GROUP to Group::class.java,
            BaseType.USER to User::class.java,
            BaseType.HASH_TAG to HashTag::class.java,
            BaseType.URL_TAG to URLTag::class.java,
            BaseType.USER_MENTION_TAG to UserMentionTag::class.java)

    /**
     * Keyed by EntityType, which is matched by name against the entity_type string; this map has
     * no Display entry.
     */
    private val wallEntityTypes = mapOf(
            EntityType.STATUS to Status::class.java,
            EntityType.RIDE to Ride::class.java,
            EntityType.TEXT_WALL_MESSAGE to TextWallMessage::class.java,
            EntityType.PHOTO to Photo::class.java,
            EntityType.EVENT to Event::class.java,
            EntityType.GROUP to Group::class.java,
            EntityType.USER to User::class.java,
            EntityType.HASH_TAG to HashTag::class.java,
            EntityType.URL_TAG to URLTag::class.java,
            EntityType.USER_MENTION_TAG to UserMentionTag::class.java)

    /**
     * Wall objects are written with all fields of their own class and read back as the class their
     * "type" names ("entity_type" as the fallback).
     */
    private object WallAdapter : JsonSerializer<BaseWall>, JsonDeserializer<BaseWall> {
        // Serializing with the runtime class writes the subclass's own fields. The adapter is
        // registered for BaseWall exactly, so that call does not come back here.
        override fun serialize(src: BaseWall, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
                context.serialize(src, src.javaClass)

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BaseWall {
            val obj = json.asJsonObject
            // takeIf skips JSON null, objects and arrays, so a malformed value reads as absent
            // instead of making asString throw.
            val type = obj.get("type")?.takeIf { it.isJsonPrimitive }?.asString
            val entityType = obj.get("entity_type")?.takeIf { it.isJsonPrimitive }?.asString
            // When type finds no class, an entity_type of "RIDE" matches EntityType.RIDE by name
            // and gives Ride; when neither finds a class, a JsonParseException names both values.
            val cls = wallTypes[type]
                    ?: EntityType.values().firstOrNull { it.name == entityType }?.let { wallEntityTypes[it] }
                    ?: throw JsonParseException("Unknown wall object type: $type / $entityType")
            // Deserializing to the concrete class uses Gson's normal handling for that class, so
            // the adapter is not entered again.
            return context.deserialize(json, cls)
        }
    }

    /**
     * A Gson does not change after create and can be shared across threads, so this one instance
     * serves every caller.
     */
    @JvmField
    val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(DateParser.ISO_8601)
            .setExclusionStrategies(object : ExclusionStrategy {
                // Applies to both writing and reading: an annotated field is neither sent nor
                // filled, and an annotated class is skipped wherever it appears.
                override fun shouldSkipField(f: FieldAttributes): Boolean = f.getAnnotation(GsonIgnore::class.java) != null

                override fun shouldSkipClass(clazz: Class<*>): Boolean = clazz.isAnnotationPresent(GsonIgnore::class.java)
            })
            .registerTypeAdapter(BaseWall::class.java, WallAdapter)
            .create()

    @JvmStatic
    fun getGson(): Gson = gson
}
