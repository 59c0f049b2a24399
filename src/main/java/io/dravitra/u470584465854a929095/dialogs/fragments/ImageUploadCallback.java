/*
 * Serializable callback that receives the photo title, the optional tag entities and the image URI
 * to upload.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.net.Uri;

import io.dravitra.u470584465854a929095.rest.models.TagEntities;

import java.io.Serializable;

public interface ImageUploadCallback extends Serializable {

    void doUploadImage(final String photoTitle, final TagEntities tagEntities, final Uri imageUri);

}
