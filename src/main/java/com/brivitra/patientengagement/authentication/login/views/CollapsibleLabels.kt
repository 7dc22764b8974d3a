package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * Collapsible labels is a two-part UI component consisting of a hint label and an associated label
 * This component is designed such that two of these views can play nice if they run into each other, collapsing when necessary
 */
class CollapsibleLabels : LinearLayout, View.OnLayoutChangeListener {
    private var isCollapsed = false
    var shouldCollapse = false
    var sisterView: CollapsibleLabels? = null

    lateinit var hintLabel: MyChartTextView
    private lateinit var linkLabel: CoreButton
    private lateinit var linkLayout: FrameLayout
    private lateinit var groupLayout: LinearLayout

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initView()
    }

    private fun initView() {
        val view = inflate(context, R.layout.wp_collapsible_labels, this)
        hintLabel = view.findViewById<MyChartTextView>(R.id.wp_hint)!!
        linkLabel = view.findViewById<CoreButton>(R.id.wp_link)!!
        groupLayout = view.findViewById<LinearLayout>(R.id.wp_group)!!
        linkLayout = view.findViewById<FrameLayout>(R.id.wp_link_group)!!

        // Only the hint label's bounds trigger a recheck, not the whole component's.
        hintLabel.addOnLayoutChangeListener(this)
    }

    /**
     * Store the new collapse state and refresh this view and its sister view
     */
    private fun changeCollapseState(shouldCollapse: Boolean) {
        this.shouldCollapse = shouldCollapse
        updateView()
        // The sister's layout also depends on this view's shouldCollapse, so it has to be
        // refreshed too.
        sisterView?.updateView()
    }

    /**
     * Update the view based on the collapsed state
     */
    private fun updateView() {
        // Stacks if either this view or its sister asks to. That way both sister views always
        // share one layout.
        if (!shouldCollapse && sisterView?.shouldCollapse != true) {
            uncollapseViews()
        } else {
            collapseViews()
        }
    }

    /**
     * Set the label contents, visibility, and collapsibility
     */
    fun setLabels(hint: String, label: String?, theme: IPETheme?, onLinkClicked: () -> Unit) {
        hintLabel.text = hint

        if (label != null) {
            linkLabel.setText(label)
            linkLayout.visibility = View.VISIBLE
            linkLabel.setOnClickListener {
                onLinkClicked()
            }
        } else {
            // The text is cleared as well as hidden, because the measurement below runs on the
            // link label even when it is GONE.
            linkLabel.setText("")
            linkLayout.visibility = View.GONE
        }

        theme?.let { linkLabel.setThemeOverride(it) }
    }

    /**
     * Detect changes in the views size so we can respond to different screen sizes
     */
    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Rechecks only when the bounds really change. Collapsing causes another layout pass, and
        // unchanged bounds stop that loop.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            changeCollapseState(checkStackIfNeeded())
        }
    }

    /**
     * Check if the two labels overlap or are about to
     */
    private fun checkStackIfNeeded(): Boolean {
        val spaceBetween = UiUtil.dpToPx(context, 8f)
        val labelSpace = groupLayout.width - spaceBetween
        // measure(0, 0) is an UNSPECIFIED spec, so it gives the label's natural single-line width,
        // not its current constrained width.
        linkLabel.measure(0, 0)
        val linkLabelWidth = linkLabel.measuredWidth
        hintLabel.measure(0, 0)
        val hintLabelViewWidth = hintLabel.measuredWidth

        // A width of 0 means the group has not been laid out yet, so nothing collapses. Example: a
        // 300px group with an 8dp gap at density 2 leaves 284px, so widths 150 + 134 = 284 stack.
        return (groupLayout.width != 0 && linkLabelWidth + hintLabelViewWidth >= labelSpace)
    }

    /**
     * Stack the labels on top of one another and left align the button
     */
    private fun collapseViews() {
        groupLayout.orientation = VERTICAL

        // make sure button is aligned to the left
        val layoutParams = linkLabel.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = Gravity.START
        // The params are reassigned so that the view requests a new layout with the changed
        // gravity.
        linkLabel.layoutParams = layoutParams

        isCollapsed = true
    }

    /**
     * Place the labels on the same horizontal plane and right align the button
     */
    private fun uncollapseViews() {
        groupLayout.orientation = HORIZONTAL

        // make sure button is aligned to the right
        val layoutParams = linkLabel.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = Gravity.END
        linkLabel.layoutParams = layoutParams

        isCollapsed = false
    }
}
