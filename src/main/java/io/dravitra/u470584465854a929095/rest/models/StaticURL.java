/*
 * Carries seven string fields describing a link (the original URL, its display form and host, a
 * short form, a title, a description and a preview URL) as a plain mutable bean that Gson fills
 * from JSON. The SerializedName annotations map snake_case keys such as "original_url" onto the
 * camel-case fields, while title and description match their JSON keys by field name alone. Any
 * field whose key is missing stays null.
 */
package io.dravitra.u470584465854a929095.rest.models;

import com.google.gson.annotations.SerializedName;

public class StaticURL {

    @SerializedName("original_url")
    private String originalURL;
    @SerializedName("original_url_to_display")
    private String originalURLToDisplay;
    @SerializedName("original_host_url")
    private String originalHostURL;
    @SerializedName("short_url")
    private String shortURL;
    private String title;
    private String description;
    @SerializedName("preview_url")
    private String previewURL;


    /**
     * The empty constructor sets nothing, so every getter returns null until a setter or
     * deserialization assigns that field.
     */
    public StaticURL() {
    }

    public String getOriginalURL() {
        return originalURL;
    }

    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }

    public String getOriginalURLToDisplay() {
        return originalURLToDisplay;
    }

    public void setOriginalURLToDisplay(String originalURLToDisplay) {
        this.originalURLToDisplay = originalURLToDisplay;
    }

    public String getOriginalHostURL() {
        return originalHostURL;
    }

    public void setOriginalHostURL(String originalHostURL) {
        this.originalHostURL = originalHostURL;
    }

    public String getShortURL() {
        return shortURL;
    }

    public void setShortURL(String shortURL) {
        this.shortURL = shortURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreviewURL() {
        return previewURL;
    }

    public void setPreviewURL(String previewURL) {
        this.previewURL = previewURL;
    }

}
