/*
 * Receives the album built by the new-album dialog; it is Serializable so it can travel in the
 * fragment's argument bundle.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum;

import java.io.Serializable;

public interface PhotoAlbumCallback extends Serializable {
    void onPostPhotoAlbum(PhotoAlbum photoAlbum);
}
