/*
 * Lists the user's subscriptions in a scrolling column. onCreateView builds the column,
 * onViewCreated asks Fenteno for the subscriptions, and show rebuilds the rows from the answer.
 * The list field is set in onCreateView and must exist before show runs. Subclasses only choose
 * takesFocus.
 */
package io.fenteno.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYSubscriptionData

/**
 * The base of the subscriptions screens: the user's subscriptions and how to cancel them.
 */
abstract class PLYPurchaseFragment : Fragment() {

    /**
     * On a TV, driven by a remote, every row takes focus and the cancel button has it first.
     */
    protected open val takesFocus = false

    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.px(), 16.px(), 16.px(), 16.px())
        }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A result that arrives after the view is destroyed is dropped. On failure only a log line
        // is written, and the column stays empty.
        Fenteno.userSubscriptions({ if (this.view != null) show(it) }, { PLYLogger.e("Unable to display subscriptions", it) })
    }

    private fun show(subscriptions: List<PLYSubscriptionData>) {
        // Clearing first keeps a repeated delivery from doubling the rows.
        list.removeAllViews()
        // No subscriptions gives the single empty-state row and no cancel button.
        if (subscriptions.isEmpty()) return addRow(getString(R.string.ply_subscriptions_empty))

        // Nulls are dropped, so a plan with no name and no renewal date gives two lines: its
        // vendorId, then the store's display name.
        subscriptions.forEach { subscription ->
            addRow(listOfNotNull(
                subscription.plan.name ?: subscription.plan.vendorId,
                subscription.data.storeType.displayName,
                subscription.data.getFormattedRenewalDate(requireContext())?.let { getString(R.string.ply_subscription_renewal, it) }
            ).joinToString("\n"))
        }
        val cancel = Button(requireContext()).apply {
            setText(R.string.ply_subscriptions_cancel)
            setOnClickListener { Fenteno.displaySubscriptionCancellationInstruction(requireActivity()) }
        }
        list.addView(cancel)
        if (takesFocus) cancel.requestFocus()
    }

    private fun addRow(text: String) {
        list.addView(TextView(requireContext()).apply {
            this.text = text
            // Rows take focus only where takesFocus is true, so a remote can move between them.
            isFocusable = takesFocus
            setPadding(0, 8.px(), 0, 8.px())
        })
    }
}
