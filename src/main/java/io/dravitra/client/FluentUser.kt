/*
 * Builds user search criteria. Session's blockingSearch sends the filters of a built Search as
 * query parameters.
 */
package io.dravitra.client

import io.dravitra.client.models.User

/**
 * Fluent requests about users.
 */
object FluentUser {

    /**
     * A user search; each criterion that is set becomes a query filter.
     */
    class Search private constructor(val fullName: String?) {

        /**
         * Computed on each read: a full name X gives full_name=X, and no name gives no filter, so
         * the search is unfiltered.
         */
        internal val filters: Map<String, String>
            get() = fullName?.let { mapOf("full_name" to it) } ?: emptyMap()

        /**
         * One page of results.
         */
        class Page(val data: List<User>?)

        class Builder {
            private var fullName: String? = null

            fun setFullName(fullName: String) = apply { this.fullName = fullName }

            fun build() = Search(fullName)
        }
    }
}
