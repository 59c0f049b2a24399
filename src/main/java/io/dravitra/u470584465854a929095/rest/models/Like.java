/*
 * Adds no members; all of its state comes from Base.
 */
package io.dravitra.u470584465854a929095.rest.models;

public class Like extends Base {
    //pojo
}
