/*
 * Serializable callback that receives a single Location once one is chosen.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import io.dravitra.u470584465854a929095.rest.models.Location;

import java.io.Serializable;

public interface MapCallback extends Serializable {
    void onLocation(final Location location);
}
