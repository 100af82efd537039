/*
 * Hosts a paywall fragment full screen. newIntent packs a Properties into the intent, and onCreate
 * unpacks it, asks Fenteno for the fragment of that presentation or placement, and adds it to a
 * fixed-id container. Closing the paywall calls finish through onClose. On recreation the fragment
 * manager restores the fragment, so onCreate adds nothing then.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties

/**
 * Shows a presentation, or the one of a placement, on its own screen; it finishes when the paywall
 * closes.
 */
class PLYActivity : AppCompatActivity() {

    data class Properties(
        val presentationId: String? = null,
        val placementId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        val backgroundColor: String? = null,
        val closeButtonColor: String? = null
    ) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes five strings in a fixed order, with displayMode as its enum name.
            // createFromParcel reads them back in this same order, so adding or moving a field
            // means changing both.
            listOf(presentationId, placementId, displayMode.name, backgroundColor, closeButtonColor).forEach { dest.writeString(it) }
        }

        override fun describeContents(): Int = 0

        /**
         * The companion is named CREATOR so that Kotlin exposes it as the static CREATOR field
         * that Android looks up to unparcel.
         */
        companion object CREATOR : Parcelable.Creator<Properties> {
            /**
             * valueOf throws on a name that PLYPresentationDisplayMode lacks. The non-null
             * assertion relies on the write side always writing displayMode.name in third place.
             */
            override fun createFromParcel(parcel: Parcel) = Properties(
                parcel.readString(), parcel.readString(), PLYPresentationDisplayMode.valueOf(parcel.readString()!!),
                parcel.readString(), parcel.readString()
            )

            override fun newArray(size: Int): Array<Properties?> = arrayOfNulls(size)
        }
    }

    companion object {
        fun newIntent(context: Context, properties: Properties): Intent =
            Intent(context, PLYActivity::class.java).putExtra("properties", properties)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fixed id lets the fragment manager put a restored paywall back in it.
        setContentView(FrameLayout(this).apply { id = R.id.content })
        // A restored activity already has its fragment back in R.id.content, so adding another
        // would stack a second paywall.
        if (savedInstanceState != null) return

        // An intent that was not built by newIntent has no "properties" extra, so the activity
        // just finishes.
        val properties = intent.getParcelableExtra<Properties>("properties") ?: return finish()
        // When Fenteno gives no fragment, the activity also finishes without showing anything.
        val fragment = Fenteno.presentationFragment(
            PLYPresentationViewProperties(
                presentationId = properties.presentationId,
                placementId = properties.placementId,
                onClose = ::finish
            ),
            properties.displayMode
        ) ?: return finish()
        // Only the background colour travels to the fragment, through its arguments, and only when
        // the fragment already has an arguments bundle.
        fragment.arguments?.putString("backgroundColor", properties.backgroundColor)
        supportFragmentManager.beginTransaction().add(R.id.content, fragment).commit()
    }
}
