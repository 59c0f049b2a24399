/*
 * Declares posting a text wall message through the Backend, which yields the resulting Feed as an
 * Observable.
 */
package io.dravitra.u470584465854a929095.rest.models;

import io.dravitra.u470584465854a929095.rest.Backend;

import java.io.Serializable;

import rx.Observable;

public interface WallTextable extends Serializable {

    Observable<Feed> postWallText(Backend backend, TextWallMessage text);
}
