/*
 * Fetches the group custom field definitions as CustomField objects, with no id or paging
 * parameters.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.CustomField;

import java.util.List;

import retrofit2.http.GET;

import rx.Observable;

/**
 * The custom fields that a new group of this app carries.
 */
public interface RestGroupCustomField {

    @GET("group/customfield")
    Observable<List<CustomField>> list();
}
