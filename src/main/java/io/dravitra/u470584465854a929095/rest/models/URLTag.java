/*
 * Models a link tag that Gson fills from JSON, with @SerializedName giving the JSON keys where
 * present. The TagEntityAbstract overrides read these fields for clicks and display. Opening
 * prefers the original URL and showing prefers the display form, and each falls back when its
 * first choice is absent.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.dravitra.u470584465854a929095.extensions.StringKtKt;

/**
 * A link in a text with the preview the server made of it; a click opens the link.
 */
public class URLTag extends TagEntityAbstract {

    /**
     * Explicit JSON keys; title and text have none and take their names from the Gson that reads
     * them.
     */
    @SerializedName("original_url")
    private String originalURL;

    @SerializedName("original_url_to_display")
    private String originalURLToDisplay;

    @SerializedName("original_host_url")
    private String originalHostURL;

    @SerializedName("short_url")
    private String shortURL;

    @SerializedName("preview_url")
    private String previewURL;

    private String title;

    private String text;

    private int[] indices;

    public String getOriginalURL() {
        return originalURL;
    }

    public String getOriginalHostURL() {
        return originalHostURL;
    }

    public String getShortURL() {
        return shortURL;
    }

    public String getPreviewURL() {
        return previewURL;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onTagEntityClick(Context context) {
        // Opens the original URL, else the short one; when both are null the click does nothing.
        String url = originalURL != null ? originalURL : shortURL;
        if (url != null) {
            StringKtKt.openAsExternalURL(url, context);
        }
    }

    /**
     * The short display form of the link when the server gives one.
     */
    @Override
    public String getTextShown() {
        // Otherwise falls back to the matched text, which may also be null.
        return originalURLToDisplay != null ? originalURLToDisplay : text;
    }

    @Override
    public int[] getIndices() {
        return indices;
    }

    @Override
    public void setIndices(int[] indices) {
        this.indices = indices;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }
}
