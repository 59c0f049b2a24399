/*
 * Hosts preference screens on the framework PreferenceActivity while sending content views, menu
 * inflation, titles and lifecycle events through a single AppCompatDelegate. Subclasses call
 * onCreateWithViewId with their layout instead of relying on a plain onCreate, then may install a
 * Toolbar through setSupportActionBar. Each overridden lifecycle method calls super and then
 * forwards to the delegate, which keeps the delegate's state in step with the activity.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.annotation.LayoutRes
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

/**
 * The preference screens' base: a PreferenceActivity that gets an AppCompat toolbar as its action
 * bar through AppCompatDelegate. The layout holds the list (android.R.id.list) and the toolbar.
 */
open class MyRoboPreferenceActivity : PreferenceActivity() {

    /**
     * Created on first access with this activity and no callback; every override below goes
     * through this one instance.
     */
    private val delegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    fun setSupportActionBar(toolbar: Toolbar?) {
        delegate.setSupportActionBar(toolbar)
    }

    /**
     * Order matters here: installViewFactory has to run before super.onCreate so that AppCompat
     * can inflate its widgets, and delegate.onCreate prepares the delegate before the base class
     * sets itself up.
     */
    fun onCreateWithViewId(savedInstanceState: Bundle?, @LayoutRes layoutId: Int) {
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        // This goes to the override below, so the delegate installs the layout under its own
        // decor.
        setContentView(layoutId)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun getMenuInflater(): MenuInflater = delegate.menuInflater

    override fun setContentView(@LayoutRes layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addContentView(view, params)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        delegate.setTitle(title)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    /**
     * Replaces the framework behaviour entirely; the delegate rebuilds the toolbar's menu.
     */
    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
