/*
 * Serializable callback that receives the backend, the chosen item and its view on a drop-down
 * click.
 */
package io.dravitra.u470584465854a929095.adapters;

import android.view.View;

import io.dravitra.u470584465854a929095.rest.Backend;

import java.io.Serializable;

public interface PopupMenuCallback<T> extends Serializable {
    void onDropDownMenuClicked(Backend backend, T item, final View v);
}
