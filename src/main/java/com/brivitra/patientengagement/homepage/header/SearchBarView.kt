/*
 * Builds the homepage search bar from an inflated layout and keeps its buttons in step with the
 * typed text and the bound person. Text edits, clear clicks, focus changes and key presses are
 * passed to a SearchBarListener and then call bind, which refreshes the menu icon, the clear
 * button constraints and the search button colors. The person given to bind is stored and reused
 * by those later callbacks. The search button's tone color also records whether the field was
 * empty at the last refresh, so updateSearchButtonTone must read it before bindSearchButton
 * overwrites it.
 */
package com.brivitra.patientengagement.homepage.header

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.ButtonTinting
import com.brivitra.patientengagement.homepage.R

/**
 * A view representing the search bar on the homepage. Below is a diagram of the search bar layout
 *
 * <pre>
 * ==================================================================
 * |  *  |                    |TextField        |         [X]         |   [search]        |
 * ==================================================================
 * =====Menu Button======================Field/Background (ConstraintLayout)===ClearButton============SearchButton=====
 * (CoreButton)                                                       (CoreButton)      (CoreButton)
 * </pre>
 */
class SearchBarView : FrameLayout {
    @JvmField
    var menuButton: CoreButton? = null
    @JvmField
    var searchInput: EditText? = null
    private var fieldBackground: ConstraintLayout? = null
    @JvmField
    var searchButton: CoreButton? = null
    /**
     * Last value passed to bind; the text watcher and clear button rebind with it, so before the
     * first bind they pass null and the menu and search buttons are not rebound.
     */
    private var person: IPEPerson? = null
    private var listener: SearchBarListener? = null

    /**
     * Every constructor ends in initViews, so each instance gets the same inflated children and
     * listeners.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews(context)
    }

    /**
     * Edits a clone of fieldBackground's current constraints rather than building new ones, so
     * only the field's end anchor and the clear button's visibility change. With text, the field
     * ends at the clear button's start; when empty, the clear button is INVISIBLE and the field
     * stretches to the parent's end across its area.
     */
    private fun updateClearButton() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(fieldBackground)
        constraintSet.clear(R.id.wp_search_field, ConstraintSet.END)
        val text: Editable? = searchInput?.text
        if (text != null && text.length > 0) {
            constraintSet.setVisibility(R.id.wp_clear_button, ConstraintSet.VISIBLE)
            constraintSet.connect(
                R.id.wp_search_field, ConstraintSet.END, R.id.wp_clear_button,
                ConstraintSet.START
            )
        } else {
            constraintSet.setVisibility(R.id.wp_clear_button, ConstraintSet.INVISIBLE)
            constraintSet.connect(R.id.wp_search_field, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }
        constraintSet.applyTo(fieldBackground)
    }

    /**
     * Four cases, keyed on the field state and whether the current tone is white. Empty with a
     * white tone, or text with a non-white tone, means nothing changed, so the button is rebound
     * without animation. Typing the first letter ("" to "a") finds a white tone, so a copy with
     * the person's color as tone and a white icon fades in. Clearing the text finds a non-white
     * tone, so a copy with a white tone and the person's color as icon fades in. A null override
     * means the button was never bound, so it is bound directly.
     */
    private fun updateSearchButtonTone(person: IPEPerson?) {
        if (searchButton?.getToneColorOverride() == null) {
            if (person != null) {
                bindSearchButton(person)
            }
            return
        }
        val defaultToneColor: Int = ContextCompat.getColor(context, R.color.wp_White)
        // Null when no person is bound; in that case the copy's person-colored parts fall back to
        // 0.
        val newToneColor = person?.getColor(context)
        val searchFieldEmpty: Boolean = StringUtils.isNullOrEmpty(searchInput?.text.toString())
        var shouldAnimate = true
        var toneColor = defaultToneColor
        var iconColor = 0
        if (searchFieldEmpty) {
            if (searchButton?.getToneColorOverride() == defaultToneColor) {
                toneColor = 0
                shouldAnimate = false
            } else if (newToneColor != null) {
                iconColor = newToneColor
            }
        } else {
            if (searchButton?.getToneColorOverride() == defaultToneColor) {
                iconColor = defaultToneColor
                toneColor = newToneColor ?: 0
            } else {
                toneColor = 0
                shouldAnimate = false
            }
        }
        if (!shouldAnimate) {
            if (person != null) {
                bindSearchButton(person)
            }
            return
        }

        // Fade in a tinted copy of the search button, then apply the final state and drop the copy
        val newButton: CoreButton = ButtonTinting.createTintedCopy(context, searchButton, toneColor, iconColor)
        // The copy fades in over 200 ms. When it ends, the real button gets the same final colors
        // from bindSearchButton and the copy is removed from its parent, so the swap is not
        // visible.
        val fadeIn: ObjectAnimator = ObjectAnimator.ofFloat(newButton, "alpha", 0f, 1f)
        fadeIn.duration = 200
        fadeIn.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (person != null) {
                    bindSearchButton(person)
                }
                val parent: ViewGroup = newButton.getParent() as ViewGroup
                parent.removeView(newButton)
            }
        })
        fadeIn.start()
    }

    /**
     * While search is active the menu button shows the right arrow mirrored by a horizontal scale
     * of -1, with the close-search description; otherwise it shows the menu icon with the
     * open-search description. The tone and click handler are set again on every bind.
     */
    private fun updateMenuButton(person: IPEPerson) {
        if (menuButton == null) {
            return
        }
        if (listener != null && listener!!.isSearchActive()) {
            val myBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.arrowrightsmall)
            val matrix = Matrix()
            matrix.preScale(-1f, 1f)
            val flipped: Bitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.width, myBitmap.height, matrix, false)
            // Keeps the density the decoded bitmap was scaled to, the density BitmapDrawable uses
            // when sizing it.
            flipped.setDensity(myBitmap.density)
            val image = BitmapDrawable(resources, flipped)
            val source: LocalImageDataSource = LocalImageDataSource(image)
            menuButton?.setImage(source, true, null)
            menuButton?.contentDescription = resources.getString(R.string.wp_homepage_accessibility_close_search_activity)
        } else {
            val source: LocalImageDataSource = LocalImageDataSource(context, R.drawable.action_menu)
            menuButton?.setImage(source, true, null)
            menuButton?.contentDescription = resources.getString(R.string.wp_homepage_accessibility_open_search_activity)
        }
        menuButton?.setToneColorOverride(person.getColor(context))
        menuButton?.setOnClickListener { view: View? -> onMenuClicked() }
    }

    /**
     * Resets the magnifying glass image, both color overrides and the click handler each time, so
     * repeated binds leave the same state for a given person and text.
     */
    private fun bindSearchButton(person: IPEPerson) {
        if (searchButton == null) {
            return
        }
        val source: LocalImageDataSource = LocalImageDataSource(context, R.drawable.wp_magnifying_glass)
        searchButton?.setImage(source, true, null)
        val personColor: Int = person.getColor(context)
        val whiteColor: Int = ContextCompat.getColor(context, R.color.wp_White)
        // Empty field: white tone and person-colored icon. Otherwise the colors are swapped.
        // updateSearchButtonTone reads this tone to work out the current state.
        if (StringUtils.isNullOrEmpty(searchInput?.text.toString())) {
            searchButton?.setIconColorOverride(personColor)
            searchButton?.setToneColorOverride(whiteColor)
        } else {
            searchButton?.setIconColorOverride(whiteColor)
            searchButton?.setToneColorOverride(personColor)
        }
        searchButton?.setOnClickListener { view: View? -> onSearchButtonClicked() }
    }

    fun initViews(context: Context) {
        // Inflated with a null parent, so layout attributes on the layout's root are not applied;
        // addView then gives it this FrameLayout's default layout params.
        val rootView: View = LayoutInflater.from(context).inflate(R.layout.wp_hmp_search_bar_view, null)
        addView(rootView)
        menuButton = rootView.findViewById(R.id.wp_search_menu_button)
        searchInput = rootView.findViewById(R.id.wp_search_field)
        fieldBackground = rootView.findViewById(R.id.wp_search_field_background)
        val clearButton: CoreButton? = rootView.findViewById(R.id.wp_clear_button)
        searchButton = rootView.findViewById(R.id.wp_search_button)
        searchButton?.contentDescription = resources.getString(R.string.wp_home_search_placeholder)
        // A 4 dp radius in pixels. In RTL the two arrays trade places between the buttons,
        // mirroring which corners are rounded as the menu and search buttons swap sides.
        val strokePixels = UiUtil.dpToPx(this.context, 4f)
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            menuButton?.setCornerRadiiOverride(floatArrayOf(0f, 0f, strokePixels, strokePixels, strokePixels, strokePixels, 0f, 0f))
            searchButton?.setCornerRadiiOverride(floatArrayOf(strokePixels, strokePixels, 0f, 0f, 0f, 0f, strokePixels, strokePixels))
        } else {
            menuButton?.setCornerRadiiOverride(floatArrayOf(strokePixels, strokePixels, 0f, 0f, 0f, 0f, strokePixels, strokePixels))
            searchButton?.setCornerRadiiOverride(floatArrayOf(0f, 0f, strokePixels, strokePixels, strokePixels, strokePixels, 0f, 0f))
        }
        clearButton!!.setImage(LocalImageDataSource(this.context, R.drawable.action_x), true, null)
        clearButton.contentDescription = resources.getString(R.string.wp_homepage_accessibility_clear_search)
        // Setting empty text already triggers the text watcher, which reports the change and
        // rebinds. The click then focuses the field, asks for the dropdown and binds once more.
        clearButton.setOnClickListener { view: View? ->
            searchInput?.setText("")
            setSearchFieldFocus(true)
            listener?.openSearch()
            bind(person)
        }
        searchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs on every keystroke. It sends the listener the whole current text, not the
            // changed range, and rebinds so the clear button and search button colors follow the
            // text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (listener != null) {
                    listener!!.onSearchTextChanged(searchInput?.getText().toString(), null)
                }
                bind(person)
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // When the field gains focus, the dropdown is requested. If search is still inactive
        // afterwards, the focus is dropped through post, so the clear runs after this callback
        // returns rather than inside it. When the field loses focus, the keyboard is hidden.
        searchInput?.onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus) {
                listener?.openSearch() // Open the dropdown
                if (listener != null && !listener!!.isSearchActive()) { // If the dropdown is not open yet
                    post { unfocusSearchField() }
                }
            } else {
                val imm: InputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchInput?.getApplicationWindowToken(), 0)
                if (StringUtils.isNullOrEmpty(searchInput?.getText().toString())) {
                    searchInput?.setText("")
                }
            }
        }
        fieldBackground?.setOnClickListener { view: View? ->
            setSearchFieldFocus(true)
            listener?.openSearch() // Open the dropdown
        }
        // Enter and the search key are consumed on both press and release, but the search runs
        // only on ACTION_DOWN, so one key press starts one search.
        searchInput?.setOnKeyListener(OnKeyListener { v: View?, keyCode: Int, event: KeyEvent ->
            if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_SEARCH) {
                if (listener != null && event.action == KeyEvent.ACTION_DOWN) {
                    listener!!.runSearch(searchInput?.getText().toString(), null)
                }
                return@OnKeyListener true
            }
            false
        })
    }

    fun bind(person: IPEPerson?) {
        this.person = person
        if (person != null) {
            updateMenuButton(person)
        }
        // updateSearchButtonTone runs before the search button is rebound, because it compares the
        // button's old tone with the new field state.
        updateClearButton()
        updateSearchButtonTone(this.person)
        // Without a listener, or while search is inactive, every bind removes focus and hides the
        // keyboard, so the field keeps focus only during an active search.
        if (listener == null || !listener!!.isSearchActive()) {
            setSearchFieldFocus(false)
        }
    }

    fun setSearchBarListener(listener: SearchBarListener?) {
        this.listener = listener
    }

    /**
     * The keyboard is shown only if requestFocus succeeded. SHOW_IMPLICIT marks the request as not
     * explicitly asked for by the user. Closing clears focus and hides the keyboard using the
     * field's window token.
     */
    fun setSearchFieldFocus(open: Boolean) {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (open) {
            if (searchInput != null && searchInput!!.requestFocus()) {
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            searchInput?.clearFocus()
            imm.hideSoftInputFromWindow(searchInput?.getApplicationWindowToken(), 0)
        }
    }

    /**
     * Acts as a toggle driven by the listener's state: it closes an active search and otherwise
     * asks for the dropdown. With no listener, nothing happens.
     */
    private fun onMenuClicked() {
        if (listener != null && listener!!.isSearchActive()) {
            listener?.closeSearch(true)
        } else { // If the dropdown is not open yet
            listener?.openSearch()
        }
    }

    private fun unfocusSearchField() {
        setSearchFieldFocus(false)
    }

    /**
     * The field is focused and the dropdown opened only when search is inactive and the field is
     * empty. Otherwise the current text is searched, which includes searching empty text while the
     * dropdown is already open.
     */
    private fun onSearchButtonClicked() {
        if (listener != null && !listener!!.isSearchActive() // If the dropdown is not open yet
            && StringUtils.isNullOrEmpty(searchInput?.getText().toString())
        ) { // and search field is empty
            setSearchFieldFocus(true)
            listener?.openSearch() // Open the dropdown
        } else { // Otherwise, make a search
            listener?.runSearch(searchInput?.getText().toString(), null)
        }
    }

}
