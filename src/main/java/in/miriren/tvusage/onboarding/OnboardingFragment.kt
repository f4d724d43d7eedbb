/*
 * Renders one onboarding slide from four resource ids stored in its arguments bundle. newInstance
 * packs the ids, and onViewCreated reads them back to fill the title, description, image and root
 * background. A fragment built without newInstance therefore fails in requireArguments. The
 * SlideBackgroundColorHolder methods let the AppIntro library read the slide's default color and
 * repaint its root view.
 */
package `in`.miriren.tvusage.onboarding

import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.github.appintro.SlideBackgroundColorHolder
import `in`.miriren.tvusage.R
import android.widget.ImageView
import android.widget.TextView

class OnboardingFragment : Fragment(R.layout.onboarding_fragment), SlideBackgroundColorHolder {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt returns 0 for a missing key, and getString then throws because 0 is not a valid
        // resource id.
        view.findViewById<TextView>(R.id.title).text = getString(requireArguments().getInt(EXTRA_TITLE_RES))
        view.findViewById<TextView>(R.id.description).text = getString(requireArguments().getInt(EXTRA_DESC_RES))
        view.findViewById<ImageView>(R.id.image).setImageResource(requireArguments().getInt(EXTRA_ICON_RES))
        view.findViewById<View>(R.id.intro_fragment_root).setBackgroundColor(
                resources.getColor(
                        requireArguments().getInt(
                                EXTRA_BACKGROUND_COLOR_RES
                        )
                )
        )
    }

    override fun getDefaultBackgroundColor(): Int {
        // The color resource id is resolved to an ARGB int on each call, matching the int that
        // setBackgroundColor receives.
        return resources.getColor(requireArguments().getInt(EXTRA_BACKGROUND_COLOR_RES))
    }

    override fun setBackgroundColor(backgroundColor: Int) {
        // The safe calls make this a no-op while the fragment has no view, either before
        // onViewCreated or after the view is destroyed.
        view?.findViewById<View>(R.id.intro_fragment_root)?.setBackgroundColor(backgroundColor)
    }

    companion object {
        private const val EXTRA_TITLE_RES = "extra_title_res"
        private const val EXTRA_DESC_RES = "extra_desc_res"
        private const val EXTRA_ICON_RES = "extra_icon_res"
        private const val EXTRA_BACKGROUND_COLOR_RES = "extra_background_color_res"

        /**
         * The ids travel in the arguments bundle, which the fragment manager restores when it
         * recreates the fragment, so the slide keeps its content.
         */
        fun newInstance(@StringRes titleRes: Int, @StringRes descRes: Int, @DrawableRes iconRes: Int, @ColorRes backgroundColorRes: Int): OnboardingFragment {
            val slide = OnboardingFragment()
            val args = Bundle()
            args.putInt(EXTRA_TITLE_RES, titleRes)
            args.putInt(EXTRA_DESC_RES, descRes)
            args.putInt(EXTRA_ICON_RES, iconRes)
            args.putInt(EXTRA_BACKGROUND_COLOR_RES, backgroundColorRes)
            slide.arguments = args
            return slide
        }
    }

}
