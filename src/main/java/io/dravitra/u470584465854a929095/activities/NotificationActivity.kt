/*
 * Shows the notification list in a FrameLayout built in code with id R.id.container. Before the
 * list fragment is first added, and before each refresh, it asks the backend to consume unread
 * notifications, and only after that answer does it add or refresh the fragment.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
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
        // After a configuration change the fragment manager restores the fragment, so it is added
        // only on first creation.
        if (readFragment == null) {
            consumeUnread { supportFragmentManager.beginTransaction().replace(R.id.container, ReadFragment()).commitAllowingStateLoss() }
        }
    }

    /**
     * Reloads the list from its first page, as a pull to refresh asks.
     */
    fun doRefresh() = consumeUnread { readFragment?.refresh() }

    /**
     * Consumes the unread notifications (they join the read ones the list shows), then runs [then].
     */
    private fun consumeUnread(then: () -> Unit) {
        // The error callback also runs then, so a failed consume still shows or refreshes the
        // list.
        backend.notificationUnreadConsume.list().subscribeAsync({ then() }, { then() })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
