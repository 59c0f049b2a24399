/*
 * Builds the sign-in form in code: two text fields stacked in a centred vertical layout, then a
 * row of three icon buttons. Two buttons turn the login pager to its lost-password and sign-up
 * pages. The third, like the keyboard's done key, runs signIn, which checks the fields and hands
 * valid ones to the login activity.
 */
package io.dravitra.u470584465854a929095.fragments.login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.LoginActivity

/**
 * First page of the login pager: e-mail and password, sign in, and the ways to the sign-up and
 * lost-password pages. Its few views are built here.
 */
class SigninFragment : Fragment() {

    /**
     * This getter is read on each use, so a detached fragment or another host gives null and the
     * calls made through it do nothing.
     */
    private val loginActivity: LoginActivity? get() = activity as? LoginActivity

    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = inflater.context
        // 16dp in pixels: at density 2.0 this gives 32 px, and toInt drops any fraction.
        val padding = (16 * ctx.resources.displayMetrics.density).toInt()
        val form = LinearLayout(ctx)
        form.orientation = LinearLayout.VERTICAL
        form.gravity = Gravity.CENTER
        form.setPadding(padding, padding, padding, padding)

        emailEditText = EditText(ctx).apply {
            // The ids let Android save and restore what was typed when the view is rebuilt.
            id = R.id.email
            setHint(R.string.lf_hint_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        passwordEditText = EditText(ctx).apply {
            id = R.id.password
            setHint(R.string.lf_hint_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Returning true only for the done action marks it handled; other actions keep their
            // default behaviour.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) signIn()
                actionId == EditorInfo.IME_ACTION_DONE
            }
        }
        form.addView(emailEditText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        form.addView(passwordEditText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val buttons = LinearLayout(ctx)
        buttons.gravity = Gravity.CENTER
        // setCurrentItem with true scrolls to that page with animation.
        buttons.addView(button(GoogleMaterial.Icon.gmd_lock_open, R.string.lf_reset_password) {
            loginActivity?.getmViewPager()?.setCurrentItem(LoginActivity.PAGE_LOST_PASSWORD, true)
        })
        buttons.addView(button(GoogleMaterial.Icon.gmd_person_add, R.string.lf_create_account) {
            loginActivity?.getmViewPager()?.setCurrentItem(LoginActivity.PAGE_SIGN_UP, true)
        })
        buttons.addView(button(GoogleMaterial.Icon.gmd_arrow_forward, android.R.string.ok) { signIn() })
        form.addView(buttons, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return form
    }

    /**
     * Inside apply, context and resources belong to the new button, while getString comes from the
     * fragment.
     */
    private fun button(icon: IIcon, description: Int, onClick: () -> Unit) = ImageButton(context).apply {
        // Icons are 32dp, tinted from the grey colour resource.
        setImageDrawable(IconicsDrawable(context, icon).sizeDp(32).colorRes(R.color.md_grey_700))
        contentDescription = getString(description)
        // Colour 0 is fully transparent, which removes the default button background so only the
        // icon shows.
        setBackgroundColor(0)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setOnClickListener { onClick() }
    }

    /**
     * The e-mail is trimmed, the password sent as typed; nothing is sent while a field is wrong.
     */
    private fun signIn() {
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        when {
            // Checks run in order and stop at the first failure, so one press marks at most one
            // field.
            email.isEmpty() -> emailEditText.error = getString(R.string.this_field_can_not_be_empty)
            // matches needs the whole string to fit Android's e-mail pattern; for example a@b,
            // with no dot after the @, fails.
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> emailEditText.error = getString(R.string.set_valid_email_address)
            password.isEmpty() -> passwordEditText.error = getString(R.string.this_field_can_not_be_empty)
            else -> loginActivity?.doLoginAndContinue(email, password, false)
        }
    }
}
