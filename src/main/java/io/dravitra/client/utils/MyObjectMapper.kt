/*
 * Provides one shared Jackson ObjectMapper, built on first use, that ignores unknown fields,
 * allows empty beans, uses snake_case names and formats dates in UTC.
 */
package io.dravitra.client.utils

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.SerializationFeature
import java.text.SimpleDateFormat
import java.util.TimeZone

object MyObjectMapper {
    val objectMapper by lazy {
        val objectMapper = ObjectMapper()
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        // The 'Z' is literal text rather than a zone pattern, so the UTC zone is what keeps that
        // suffix accurate.
        objectMapper.dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        objectMapper.propertyNamingStrategy = PropertyNamingStrategy.SNAKE_CASE
        objectMapper
    }
}
