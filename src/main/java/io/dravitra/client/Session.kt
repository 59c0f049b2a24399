/*
 * Groups the API calls by resource, all sharing one Http that already carries the token.
 * Conversations read, created or updated here get this session attached, which is what lets
 * Conversation.save call back into update. Friends arrive as a stream of single users, and the
 * user search as a single page.
 */
package io.dravitra.client

import io.dravitra.client.models.Account
import io.dravitra.client.models.Conversation
import io.dravitra.client.models.User
import rx.Observable

/**
 * A connected client: the calls made with the signed-in user's token. The Observables make their
 * request when subscribed to; the blocking calls run on the calling thread.
 */
class Session internal constructor(private val http: Http) {

    val account = AccountResource()
    val friend = FriendResource()
    val conversation = ConversationResource()
    val user = UserResource()

    inner class AccountResource {
        fun get(): Observable<Account> = http.observe(http.type(Account::class.java), "GET", "account")
    }

    /**
     * Each page's list is flattened, so subscribers see single users; a reply with no list emits
     * none and completes.
     */
    inner class FriendResource {
        /**
         * Emits the friends of one page one by one.
         */
        fun list(page: Int, size: Int): Observable<User> =
                http.observe<List<User>>(http.listType(User::class.java), "GET", "friend", pageQuery(page, size))
                        .flatMap { Observable.from(it.orEmpty()) }
    }

    inner class ConversationResource {
        /**
         * The reply is given this session so that its save works.
         */
        fun get(id: Long): Observable<Conversation> =
                http.observe<Conversation>(http.type(Conversation::class.java), "GET", "conversation/$id")
                        .map { it.apply { session = this@Session } }

        /**
         * The server's reply, not the argument, is emitted, with the session attached.
         */
        fun create(conversation: Conversation): Observable<Conversation> =
                http.observe<Conversation>(http.type(Conversation::class.java), "POST", "conversation", body = conversation)
                        .map { it.apply { session = this@Session } }

        /**
         * Reached through Conversation.save. It PUTs to the conversation's id, so that id must be
         * set.
         */
        internal fun update(conversation: Conversation): Observable<Conversation> =
                http.observe<Conversation>(http.type(Conversation::class.java), "PUT", "conversation/${conversation.id}", body = conversation)
                        .map { it.apply { session = this@Session } }
    }

    inner class UserResource {
        /**
         * The server replies with a list of users or with an object holding them under users.
         */
        fun blockingSearch(search: FluentUser.Search, page: Int, size: Int): List<FluentUser.Search.Page> {
            // Page keys come last in the merged query, so they win over a filter of the same name.
            val reply = http.call("GET", "user", search.filters + pageQuery(page, size))
            // An array reply is the list itself, and an object gives its users field. Any other
            // reply leaves the page's data null.
            val users = (if (reply?.isArray == true) reply else reply?.get("users"))
                    ?.let { http.convert<List<User>>(it, http.listType(User::class.java)) }
            // Always returns exactly one page, holding this request's users.
            return listOf(FluentUser.Search.Page(users))
        }
    }

    private fun pageQuery(page: Int, size: Int) = mapOf("page" to page.toString(), "size" to size.toString())
}
