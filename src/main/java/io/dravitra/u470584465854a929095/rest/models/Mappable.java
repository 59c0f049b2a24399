/*
 * Contract for items shown on a map: an image, a title, a description and a selection action.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;

public interface Mappable extends BaseImpl {
    String getMapImageUrl();

    String getMapTitle();

    String getMapDescription();

    void onMapSelect(Context context);
}
