/*
 * With @JvmOverloads, this subclass gets the one-, two- and three-argument constructors that code
 * and layout inflation call, and adds no behaviour.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.support.design.widget.CollapsingToolbarLayout
import android.util.AttributeSet

class MyCollapsingToolbarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        CollapsingToolbarLayout(context, attrs, defStyleAttr)
