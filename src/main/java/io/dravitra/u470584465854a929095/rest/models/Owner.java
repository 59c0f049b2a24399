/*
 * Contract for owners that expose a profile photo and a cover photo.
 */
package io.dravitra.u470584465854a929095.rest.models;

public interface Owner extends BaseImpl {
    Photo getProfilePhoto();

    Photo getProfileCoverPhoto();
}
