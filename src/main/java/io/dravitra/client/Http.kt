/*
 * Sends one JSON request per call over its own OkHttpClient. The reply is turned into a Jackson
 * tree, a typed value or a lazy Observable, and observe and the typed call both go through the
 * untyped call. Error statuses become ResponseException, carrying the status and the body text, so
 * callers can tell a refused token from other failures.
 */
package io.dravitra.client

import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonNode
import io.dravitra.client.utils.MyObjectMapper
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import rx.Observable
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * A reply with an error status; code is the HTTP status.
 */
class ResponseException(val code: Int, message: String) : IOException(message)

/**
 * JSON over okhttp to one API root, with the configuration's headers and the token as
 * Authorization on every request.
 */
internal class Http(private val configuration: ClientConfiguration, private val rootURL: String,
                    private val token: String) {

    /**
     * Each Http owns its own client; only the connect timeout is taken from the configuration.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(configuration.connectTimeoutMs, TimeUnit.MILLISECONDS)
            .build()

    private val mapper get() = MyObjectMapper.objectMapper

    fun type(cls: Class<*>): JavaType = mapper.typeFactory.constructType(cls)

    fun listType(cls: Class<*>): JavaType = mapper.typeFactory.constructCollectionType(List::class.java, cls)

    /**
     * Runs on the calling thread; an empty reply body gives null.
     */
    fun call(method: String, path: String, query: Map<String, String> = emptyMap(), body: Any? = null): JsonNode? {
        // The path is appended as is, so rootURL must end with a slash: a root ending in api/v1/
        // plus account gives api/v1/account. Query values are encoded by addQueryParameter.
        val url = HttpUrl.parse(rootURL + path)!!.newBuilder()
                .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }
                .build()
        val requestBody = when {
            body != null -> RequestBody.create(JSON, mapper.writeValueAsBytes(body))
            // OkHttp requires a body for POST and PUT, so these send an empty one when none is
            // given.
            method == "POST" || method == "PUT" -> RequestBody.create(JSON, ByteArray(0))
            else -> null
        }
        val request = Request.Builder().url(url).method(method, requestBody).apply {
            configuration.appTechHeaders.forEach { (name, value) -> header(name, value) }
            // Set after the configuration headers, so the token replaces any Authorization among
            // them. It is sent as given, with no prefix, and an empty token sends no Authorization
            // at all.
            if (token.isNotEmpty()) header("Authorization", token)
        }.build()
        client.newCall(request).execute().use { response ->
            val text = response.body()?.string()
            if (!response.isSuccessful) throw ResponseException(response.code(), "$method $path: ${response.code()} $text")
            return if (text.isNullOrBlank()) null else mapper.readTree(text)
        }
    }

    fun <T> convert(node: JsonNode, type: JavaType): T = mapper.convertValue(node, type)

    fun <T> call(type: JavaType, method: String, path: String, query: Map<String, String> = emptyMap(),
                 body: Any? = null): T? = call(method, path, query, body)?.let { convert<T>(it, type) }

    /**
     * The same call, made when the Observable is subscribed to.
     */
    fun <T> observe(type: JavaType, method: String, path: String, query: Map<String, String> = emptyMap(),
                    body: Any? = null): Observable<T> =
            Observable.fromCallable<T> {
                // The unchecked cast passes the nullable result on as T, so a blank reply reaches
                // the subscriber as null.
                @Suppress("UNCHECKED_CAST")
                call<T>(type, method, path, query, body) as T
            }

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }
}
