/*
 * Retrofit interface to register this device with a POST of a Device and to remove it by id.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Device;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Push registration of this device, keyed by its Android id.
 */
public interface RestDevice {

    /**
     * Registration sends the device in the body and replies with a Device.
     */
    @POST("device")
    Observable<Device> post(@Body Device device);

    /**
     * Unregisters the device so it gets no more pushes; completion is the only signal.
     */
    @DELETE("device/{id}")
    Observable<Void> delete(@Path("id") String deviceId);
}
