/*
 * Returns the user observable given at construction for any user id, including null, without using
 * the id.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.User

import rx.Observable
import rx.functions.Func1

class UserObservableProvider(private val userObservable: Observable<User>) : Func1<Long, Observable<User>> {
    override fun call(userId: Long?): Observable<User> {
        return userObservable
    }
}
