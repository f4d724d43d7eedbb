// Stand-in for the AppIntro library (com.github.appintro), which no registry serves here.
// Only the members that OnboardingActivity and OnboardingFragment use.
package com.github.appintro

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * A slide that gives the colour shown behind it.
 */
interface SlideBackgroundColorHolder {
    fun getDefaultBackgroundColor(): Int
    fun setBackgroundColor(backgroundColor: Int)
}

/**
 * Pages through the added slides one at a time: Next shows the following slide, and on the last
 * one Done calls onDonePressed. Skip, shown only while isSkipButtonEnabled, ends at once.
 */
abstract class AppIntro2 : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var current = -1
    private lateinit var root: LinearLayout
    private lateinit var container: FrameLayout
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button

    var isSkipButtonEnabled = true
        set(value) {
            field = value
            skipButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this).apply { id = View.generateViewId() }
        skipButton = Button(this).apply { text = "Skip"; setOnClickListener { onDonePressed(currentSlide()) } }
        nextButton = Button(this).apply { setOnClickListener { next() } }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply { addView(skipButton); addView(nextButton) })
        }
        setContentView(root)
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        if (current < 0) showSlide(0) else updateNextButton()
    }

    private fun next() {
        if (current < slides.size - 1) showSlide(current + 1) else onDonePressed(currentSlide())
    }

    private fun currentSlide(): Fragment? = slides.getOrNull(current)

    private fun showSlide(index: Int) {
        current = index
        supportFragmentManager.beginTransaction().replace(container.id, slides[index]).commitNow()
        (slides[index] as? SlideBackgroundColorHolder)?.let { root.setBackgroundColor(it.getDefaultBackgroundColor()) }
        updateNextButton()
    }

    private fun updateNextButton() {
        nextButton.text = if (current == slides.size - 1) "Done" else "Next"
    }

    open fun onDonePressed(currentFragment: Fragment?) {}
}
