/*
 * Adapts a Kotlin function to View.OnClickListener, passing the clicked view straight through.
 */
package io.dravitra.u470584465854a929095.adapters

import android.view.View

internal class FunctionOnClickListener(private val function: ((View?) -> Unit)) : View.OnClickListener {
    override fun onClick(v: View?) {
        function.invoke(v)
    }
}
