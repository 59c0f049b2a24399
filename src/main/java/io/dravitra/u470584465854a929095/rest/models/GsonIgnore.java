/*
 * Marker annotation for fields and methods, kept at runtime so it can be read by reflection.
 */
package io.dravitra.u470584465854a929095.rest.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface GsonIgnore {
}
