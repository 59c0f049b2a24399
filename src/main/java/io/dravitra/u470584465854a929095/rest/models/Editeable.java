/*
 * Contract for editing an item, given a fragment manager, the backend and a callback that receives
 * text.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.support.v4.app.FragmentManager;

import io.dravitra.u470584465854a929095.rest.Backend;

public interface Editeable {
    void onEditClick(FragmentManager fragmentManager, Backend backend, EditCallback editCallback);
}
