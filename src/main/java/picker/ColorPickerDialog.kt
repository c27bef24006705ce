/*
 * Shows a colour palette as a four-column grid of square swatches in an AlertDialog. newInstance
 * packs the title resource, the colours and the selected colour into the fragment arguments, and
 * onCreateDialog reads them back and marks the swatch equal to the selected colour. A click on a
 * swatch sends its colour to the listener given to setListener and then dismisses the dialog.
 */
package picker

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.banner.ui.ContrastColorUtil
import app.banner.ui.OnColorPickedListener
import com.calleno.lightbanner.R

/**
 * A grid of colour swatches from the given palette, the selected colour marked. A tap reports
 * the colour to the listener and closes the dialog.
 */
class ColorPickerDialog : DialogFragment() {
    private var listener: OnColorPickedListener? = null

    fun setListener(listener: OnColorPickedListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val selected = args.getInt("selected")
        // Each swatch is six paddings square, in pixels. The grid gains one row per four colours,
        // so 12 colours make 3 rows.
        val size = resources.getDimensionPixelSize(R.dimen.generic_padding) * 6
        val grid = GridLayout(requireContext()).apply { columnCount = 4 }
        // A missing colour array gives an empty grid.
        for (color in args.getIntArray("colors") ?: IntArray(0)) {
            grid.addView(TextView(requireContext()).apply {
                setBackgroundColor(color)
                gravity = Gravity.CENTER
                // The match is an exact int compare, alpha included, so a colour listed twice gets
                // the mark twice.
                if (color == selected) {
                    text = "✓"
                    // The mark is the contrast helper's black or white, chosen for the swatch
                    // behind it.
                    setTextColor(ContrastColorUtil.getContrastColor(ContrastColorUtil(null), color))
                }
                setOnClickListener {
                    listener?.onColorPicked(color)
                    dismiss()
                }
            }, size, size)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getInt("title"))
            .setView(grid)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(titleRes: Int, colors: IntArray?, selected: Int) = ColorPickerDialog().apply {
            arguments = Bundle().apply {
                putInt("title", titleRes)
                putIntArray("colors", colors)
                putInt("selected", selected)
            }
        }
    }
}
