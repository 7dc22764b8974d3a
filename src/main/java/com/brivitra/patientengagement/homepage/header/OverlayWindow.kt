package com.brivitra.patientengagement.homepage.header

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.Transformation
import android.widget.FrameLayout
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil

/**
 * Create an instance of [OverlayWindow]. [OverlayWindow.attachContent] can be used to set a
 * content layout to be animated on-screen.
 */
class OverlayWindow : FrameLayout {
    private var blurView: BlurView? = null
    private var content: FrameLayout? = null
    private var topOffset = 0
    /**
     * Set while slideIn or dismiss runs; both return at once while it is true, so the two never
     * overlap.
     */
    @JvmField
    var isAnimating = false
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    )

    /**
     * Attach a [FrameLayout] to be animated on-screen.
     *
     * @param contentView  The contentView to animate.
     * @param params  The layout parameters to apply to the contentView.
     * @param topOffset  The offset from the top of the View to use when animating contentView.
     */
    fun attachContent(contentView: FrameLayout?, params: FrameLayout.LayoutParams?, topOffset: Int) {
        content = contentView
        setTopOffset(topOffset)
        addView(content, params)
    }

    /**
     * Dismiss and remove all content added to this FrameLayout.
     *
     * @param duration  The duration of the animation.
     * @param listener  A listener that is called when the dismiss animation completes.
     * @param blurFadeDuration  The duration of the fade out animation for the background blur.
     */
    fun dismiss(duration: Int, listener: Animation.AnimationListener?, blurFadeDuration: Int) {
        if (isAnimating) {
            return
        }
        isAnimating = true
        // A zero duration tears down at once with no slide or blur fade. The listener gets null
        // instead of an Animation, here and after an animated dismiss.
        if (duration == 0) {
            removeAllViews()
            if (listener != null) {
                listener.onAnimationEnd(null)
            }
            if (blurView != null) {
                blurView?.release()
                removeView(blurView)
            }
            blurView = null
            isAnimating = false
            return
        }
        // Needs content attached by attachContent with FrameLayout.LayoutParams, or this cast
        // throws.
        val currentLayoutParams = content?.layoutParams as FrameLayout.LayoutParams
        // Slide the content up until it is fully above the top edge
        val slideOffset = -(currentLayoutParams.topMargin + (content?.height ?: 0))
        val anim: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
                val params = content?.layoutParams as FrameLayout.LayoutParams
                // The margin runs from 0 to slideOffset, whatever it was before. For example, with
                // topMargin 0 and height 300, it goes 0, -150, -300.
                params.topMargin = (slideOffset * interpolatedTime).toInt()
                content?.layoutParams = params
            }
        }
        anim.duration = duration.toLong()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                removeAllViews()
                if (listener != null) {
                    listener.onAnimationEnd(null)
                }
                // With a blur, isAnimating is cleared only when its fade-out ends, so a new slideIn
                // waits until the backdrop has faded.
                if (blurView != null) {
                    val fadeOut = ObjectAnimator.ofFloat(blurView, View.ALPHA, 1f, 0f)
                    fadeOut.duration = blurFadeDuration.toLong()
                    fadeOut.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (blurView != null) {
                                blurView?.release()
                                removeView(blurView)
                            }
                            blurView = null
                            isAnimating = false
                        }
                    })
                    fadeOut.start()
                } else {
                    isAnimating = false
                }
            }

            override fun onAnimationStart(animation: Animation) {}

        })
        if (content != null) {
            content!!.startAnimation(anim)
        }
    }

    fun showBlur(
        view: View?,
        dimAmount: Float,
        dimColor: Int,
        listener: OnClickListener?
    ) {
        blurView = BlurView(context)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Index 0 puts the backdrop behind any content already added.
        addView(blurView, 0, params)
        blurView?.blur(view, dimAmount, dimColor)
        // Backdrop taps reach the listener only while accessibility is reported off.
        if (!AccessibilityUtil.isAccessibilityEnabled(context) && listener != null) {
            blurView?.setOnClickListener(listener)
        }
    }

    /**
     * Animate a [FrameLayout] and a bitmap Blur onto the screen.
     *
     * @param duration  The duration of the animation.
     * @param listener  A listener that is called when the animation completes.
     * @param fadeIn  Whether to perform an animated fade in or not.
     */
    fun slideIn(duration: Int, listener: Animation.AnimationListener?, fadeIn: Boolean) {
        if (isAnimating) {
            return
        }
        isAnimating = true
        val fadeInAnim = ObjectAnimator.ofFloat(blurView, View.ALPHA, 0f, 1f)
        // Without fadeIn the backdrop jumps straight to full alpha.
        fadeInAnim.duration = if (fadeIn) duration.toLong() else 0
        fadeInAnim.start()
        val alphaAnim = AlphaAnimation(0f, 1f)
        alphaAnim.duration = duration.toLong()
        val anim: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
                // This is recomputed every frame, so a height that changes after layout is picked
                // up. For example, with topOffset 50 and height 200, topMargin goes -250, -125, 0.
                val h = topOffset + (content?.height ?: 0)
                val params = content?.layoutParams as FrameLayout.LayoutParams
                params.topMargin = (-h * (1 - interpolatedTime)).toInt()
                content?.layoutParams = params
            }
        }
        anim.duration = duration.toLong()
        // Shared interpolator, so the fade and the slide stay in step over the same duration.
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(alphaAnim)
        animationSet.addAnimation(anim)
        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                isAnimating = false
                listener?.onAnimationEnd(null)
            }

            override fun onAnimationStart(animation: Animation) {}
        })
        if (content != null) {
            content!!.startAnimation(animationSet)
        }
    }

    /**
     * Sets the offset to use when animating from the top of the View.
     *
     * @param offset  The offset.
     */
    fun setTopOffset(offset: Int) {
        topOffset = offset
        if (content != null) {
            // The top padding keeps the content clear of the offset area. slideIn adds the same
            // offset to how far it starts above the top.
            content!!.setPadding(0, offset, 0, 0)
        }
    }
}
