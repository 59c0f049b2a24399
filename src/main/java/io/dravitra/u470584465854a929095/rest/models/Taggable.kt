/*
 * Marks a model that carries optional tag entities, which may be null.
 */
package io.dravitra.u470584465854a929095.rest.models

interface Taggable {
    var tagEntities: TagEntities?
}
