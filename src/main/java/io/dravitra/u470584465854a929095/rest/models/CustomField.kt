/*
 * Pairs a field definition with its value and builds views both for editing it and for showing it.
 * addView makes sure data exists, then adds a label and an input chosen by type that writes edits
 * back into data.value. getProfileViews reads the same value into a label and a read-only view.
 * Values hold whatever Gson produced, so both paths convert them through valueText, toBoolean or
 * the sdf pattern.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.ixrerix.widget.MultiSpinner
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toDate
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A field an app defines for users, groups or events (field) with its value on one of them (data).
 * Labels and choice values come per interface language; a missing language falls back to the
 * first one given.
 */
class CustomField(var field: Field, var data: Data? = null) : Serializable {

    /**
     * addView picks the input by this type, and a null type falls back to the plain text input;
     * BOOLEAN and YES_NO both show as yes or no in profiles.
     */
    enum class Type {
        TEXT, TEXT_AREA, NUMBER, PHONE, EMAIL, DATE, LOCATION, BOOLEAN, YES_NO, SELECT, MULTI_SELECT
    }

    class Field(
            var id: String? = null,
            var type: Type? = null,
            var labels: Map<UserSettings.InterfaceLanguage, String>? = null,
            var values: Map<UserSettings.InterfaceLanguage, List<String>>? = null,
            var defaultValue: Int? = null,
            var accessControl: AccessControl? = null
    ) : Serializable

    /**
     * As Gson reads it: a String, Double, Boolean, list of strings, or a latitude/longitude map;
     * a date picked here is a Date until sent.
     */
    class Data(var value: Any? = null) : Serializable

    /**
     * The getter builds a new SimpleDateFormat with the current default locale on every read, so
     * no formatter instance is shared between calls. The pattern is day/month/year with 24-hour
     * time.
     */
    private val sdf: SimpleDateFormat
        get() = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    /**
     * Null when labels is null or empty; otherwise the label for the requested language, or else
     * the first label in the map's iteration order.
     */
    private fun getLabel(language: UserSettings.InterfaceLanguage): String? =
            field.labels?.get(language) ?: field.labels?.values?.firstOrNull()

    /**
     * Appends the field's label and its input to layout; the input writes into data as it
     * changes.
     */
    fun addView(context: Context, layout: LinearLayout, language: UserSettings.InterfaceLanguage) {
        // The inputs write through data?.value, which would do nothing while data is null.
        if (data == null) {
            data = Data()
        }
        layout.addView(TextView(context).apply { text = getLabel(language) })
        val input: View = when (field.type) {
            // also runs the setup object on the new view before layout receives it; for example,
            // BooleanInputSetup.invoke fills the spinner and selects an entry.
            Type.BOOLEAN -> Spinner(context).also(BooleanInputSetup(this, context))
            Type.YES_NO -> Spinner(context).also(YesNoSpinnerSetup(this, context))
            // The SELECT and MULTI_SELECT setups receive the language, by which Field.values is
            // keyed.
            Type.SELECT -> Spinner(context).also(LanguageSpinnerSetup(this, language, context))
            Type.MULTI_SELECT -> MultiSpinner(context).also(MultiSpinnerInitializer(this, language, context))
            Type.DATE -> EditText(context).also(DateFieldSetup(this, sdf, context))
            Type.LOCATION -> EditText(context).also(LocationInputInitializer(this, context, language))
            else -> EditText(context).also { editText ->
                when (field.type) {
                    Type.TEXT_AREA -> TextAreaInputInitializer(editText)
                    Type.NUMBER -> NumberInputInitializer(editText)
                    Type.PHONE -> PhoneSetup(editText)
                    Type.EMAIL -> EmailSetup(editText)
                    else -> TextInputInitializer(editText)
                }
                // The prefill runs before the watcher is attached, so showing the stored value
                // does not write it back; a stored 3.0 shows as 3 and stays the Double 3.0.
                data?.value?.let { editText.setText(valueText(it)) }
                editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        val text = s?.toString()
                        // NUMBER stores a Double or null: "42" gives 42.0, while "" or "4a" gives
                        // null. Other types keep the raw text, including an empty string.
                        data?.value = if (field.type == Type.NUMBER) text?.toDoubleOrNull() else text
                    }

                    // Unused callbacks that TextWatcher requires.
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
            }
        }
        // Added after the label, so each field takes two consecutive children of layout.
        layout.addView(input)
    }

    /**
     * The label and the value as read-only views; phones, emails and places are tappable. Empty
     * when there is no value.
     */
    fun getProfileViews(context: Context, language: UserSettings.InterfaceLanguage): List<View> {
        // A missing data or a null value returns before the label is built, so the field is left
        // out of the profile entirely.
        val value = data?.value ?: return emptyList()
        val label = TextView(context).apply { text = getLabel(language) }
        val valueView = TextView(context)
        when (field.type) {
            // A Date is formatted directly; any other value is first turned into a Date by toDate
            // from its string form.
            Type.DATE -> valueView.text = sdf.format(value as? Date ?: value.toString().toDate())
            Type.LOCATION -> {
                val map = value as? Map<*, *>
                // as? Double accepts only a Double; a missing coordinate, or one of another type,
                // leaves the view blank and not clickable.
                val latitude = map?.get("latitude") as? Double
                val longitude = map?.get("longitude") as? Double
                if (latitude != null && longitude != null) {
                    val location = SimpleLocation(latitude, longitude)
                    // If the address Observable is null, no subscription is made and the text
                    // stays empty, while the map click still works.
                    location.getCompleteAddressObservable(context)?.subscribeAsync(ProfileTextBinder(valueView))
                    valueView.setOnClickListener(MapClickListener(location, this, context, sdf, language))
                }
            }
            Type.PHONE -> {
                // PHONE and EMAIL show value.toString() rather than valueText, and the same string
                // makes the view tappable.
                ProfileTextBinder(valueView)(value.toString())
                valueView.setOnClickListener(DialClickListener(value.toString(), this, context, sdf, language))
            }
            Type.EMAIL -> {
                ProfileTextBinder(valueView)(value.toString())
                valueView.setOnClickListener(EmailClickListener(value.toString(), this, context, sdf, language))
            }
            // True only for a case-insensitive "true": Boolean true or "TRUE" shows yes, while
            // "yes", 1.0 or false show no.
            Type.BOOLEAN, Type.YES_NO -> valueView.setText(if (value.toString().toBoolean()) R.string.yes else R.string.no)
            else -> valueView.text = valueText(value)
        }
        // The label always comes before the value view.
        return listOf(label, valueView)
    }

    /**
     * Whole numbers without ".0" and lists joined with commas, e.g. 12.0 gives "12".
     */
    private fun valueText(value: Any): String = when {
        // A zero remainder from % 1 means there is no fractional part; 2.5 % 1 is 0.5, so 2.5
        // stays "2.5".
        value is Double && value % 1 == 0.0 -> value.toLong().toString()
        // Each element uses its own toString; for example, the list [a, b] gives "a, b".
        value is List<*> -> value.joinToString(", ")
        else -> value.toString()
    }
}
