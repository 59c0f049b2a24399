package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.fragments.home.notification.ReadFragment

/**
 * The notifications list (ReadFragment) under the toolbar.
 */
class NotificationActivity : BaseActivity() {

    private val readFragment: ReadFragment?
        get() = supportFragmentManager.findFragmentById(R.id.container) as ReadFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithContent(savedInstanceState, FrameLayout(this).apply { id = R.id.container })
        mActionBar?.setTitle(R.string.title_notifications)
        if (readFragment == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, ReadFragment()).commit()
        }
    }

    /**
     * Reloads the list from its first page, as a pull to refresh asks.
     */
    fun doRefresh() {
        readFragment?.refresh()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
