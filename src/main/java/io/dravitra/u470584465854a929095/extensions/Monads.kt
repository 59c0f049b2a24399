/*
 * Applies a transform only to a non-null receiver and gives null otherwise.
 */
package io.dravitra.u470584465854a929095.extensions

fun <T,R> T?.bind(transform:(value:T)->R):R?{
    return let {
        if(it!=null) transform(it)
        else null
    }
}
