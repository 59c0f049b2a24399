/*
 * Read-only result of a static map request, holding the requested URL and the image URL, both
 * bound from snake_case JSON keys.
 */
package io.dravitra.u470584465854a929095.rest.models;

import com.google.gson.annotations.SerializedName;

public class StaticMaps {

    @SerializedName("requested_url")
    private String requestedURL;

    @SerializedName("image_url")
    private String imageUrl;

    public String getRequestedURL() {
        return requestedURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
