package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.Photo

/**
 * Receives the point of interest's photo list and hands it to PhotoListLoadedHandler.
 */
internal class PhotoListSubscriber(activity: RideSharePointOfInterestActivity) :
    (List<Photo>) -> Unit by PhotoListLoadedHandler(activity)
