/*
 * Shows a four-slide introduction built on the AppIntro2 library. Each slide is an
 * OnboardingFragment given title, description, image and background color resources, all four with
 * the same primary color. The skip button is turned off, so the screen closes only through the
 * done button. There, onDonePressed finishes the activity after the library's own handling.
 */
package `in`.miriren.tvusage.onboarding

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro2
import `in`.miriren.tvusage.R

class OnboardingActivity : AppIntro2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With skipping disabled, the user must page through all four slides to reach the done
        // button.
        isSkipButtonEnabled = false

        addSlide(
                OnboardingFragment.newInstance(R.string.app_name,
                        R.string.tv_usage_digital_wellbeing_and_screen_time_assistant,
                        R.drawable.banner, R.color.color_primary)
        )

        addSlide(
                OnboardingFragment.newInstance(R.string.onboarding_slide_1_title,
                        R.string.onboarding_slide_1_desc,
                        R.drawable.ic_usage_history, R.color.color_primary)
        )

        addSlide(
                OnboardingFragment.newInstance(R.string.onboarding_slide_2_title,
                        R.string.onboarding_slide_2_desc,
                        R.drawable.ic_onboarding_app_usage, R.color.color_primary)
        )

        addSlide(
                OnboardingFragment.newInstance(R.string.onboarding_slide_3_title,
                        R.string.onboarding_slide_3_desc,
                        R.drawable.ic_screen_time, R.color.color_primary)
        )

    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        finish()
    }

}
