/*
 * Hosts a presentation view inside a fragment. newInstance packs the view properties and the
 * display mode's name into the arguments, and onViewCreated reads them back. It then builds the
 * view through Fenteno.presentationView, with the fragment's own close callback swapped in, and
 * adds it to the content frame. The close callback clears the frame, then either defers to the
 * caller's onClose or pops the nearest back stack it finds, falling back to the activity's back
 * press. The content's bottom padding follows the bottom window inset.
 */
package io.fenteno.views.template

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.fenteno.R
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.views.parseColor

class PLYTemplateFragment: Fragment() {

    companion object {
        /**
         * The mode is stored as its enum name string, so onViewCreated turns it back with valueOf,
         * which would throw on a name that matches no constant.
         */
        fun newInstance(properties: PLYPresentationViewProperties, displayMode: PLYPresentationDisplayMode): PLYTemplateFragment {
            return PLYTemplateFragment().apply {
                arguments = bundleOf(
                    "properties" to properties,
                    "displayMode" to displayMode.name
                )
            }
        }
    }

    private lateinit var content: FrameLayout

    private var paywallView: PLYTemplateView? = null
    private var isLoaded = false
    private lateinit var properties: PLYPresentationViewProperties

    /**
     * Runs when the presentation asks to close and reaches the view through properties.copy, while
     * the stored properties keep the caller's own onClose. It reads the lateinit properties and
     * content, so it must not run before onViewCreated has assigned them.
     */
    private val onClose: () -> Unit = {
        content.removeAllViews()

        if (properties.onClose != null) {
            properties.onClose?.invoke()
        } else {
            // The parent fragment's child stack is tried first; with no parent fragment the elvis
            // yields 0, so this branch is skipped.
            if (isAdded && parentFragment?.childFragmentManager?.backStackEntryCount ?: 0 > 0) {
                parentFragment?.childFragmentManager?.popBackStackImmediate()
            } else if (isAdded && parentFragmentManager.backStackEntryCount > 0) {
                // popBackStackImmediate returns false when nothing was popped, and then the
                // activity handles back instead.
                if (!parentFragmentManager.popBackStackImmediate()) {
                    activity?.onBackPressed()
                }
            } else {
                activity?.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.ply_fragment_template, container, false)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            parentFragmentManager.popBackStack()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setOnClickListener {
            // consume clicks so they don't pass through to views underneath
        }

        content = view.findViewById(R.id.content)

        // newInstance writes no backgroundColor key, so this only takes effect for arguments built
        // some other way.
        val backgroundColor = arguments?.getString("backgroundColor")
        if (backgroundColor != null) {
            content.setBackgroundColor(parseColor(backgroundColor, Color.WHITE))
        }

        content.setOnApplyWindowInsetsListener { _, insets ->

            content.setPaddingRelative(0, 0, 0, insets.systemWindowInsetBottom)
            content.clipToPadding = false

            insets
        }

        // Without parcelled properties the fragment returns here and shows nothing, and properties
        // stays uninitialised.
        val properties = arguments?.getParcelable<PLYPresentationViewProperties>("properties") ?: return
        this.properties = properties

        val displayMode = arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name
        val displayModeEnum = PLYPresentationDisplayMode.valueOf(displayMode)

        // DEFAULT uses the overload that takes no display mode. The result handler comes from
        // PLYPresentationManager.propertiesLoaded and is null whenever that is null.
        paywallView = if (displayModeEnum == PLYPresentationDisplayMode.DEFAULT) {
            Fenteno.presentationView(
                requireContext(),
                properties.copy(onClose = onClose),
                PLYPresentationManager.propertiesLoaded?.resultHandler
            )
        } else {
            Fenteno.presentationView(
                requireContext(),
                properties.copy(onClose = onClose),
                displayModeEnum,
                PLYPresentationManager.propertiesLoaded?.resultHandler
            )
        }

        if (paywallView == null) {
            // A missing view is reported as a failed load, and the fragment stays blank.
            properties.onLoaded?.invoke(false)
            return
        }
        content.addView(paywallView)
    }
}
