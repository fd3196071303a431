/*
 * Lists the family marks, each pairing an icon drawable with a string used as its accessibility
 * description, and builds an ImageView for a mark when asked.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dev.symebex.ze.R

/**
 * A mark telling the family that something is off, drawn as an icon in a disc.
 */
enum class FamilyMark(@DrawableRes private val icon: Int, @StringRes private val says: Int) {

    CLOCK_WRONG(R.drawable.ic_clock_wrong, R.string.clock_wrong),
    SILENT(R.drawable.ic_silent, R.string.silent),
    ;

    /**
     * Each call makes a new view with its own oval background in the family mark colour. The glyph
     * is inset from the disc's edge by the padding below.
     */
    fun view(context: Context) = ImageView(context).apply {
        setImageResource(icon)
        contentDescription = context.getString(says)
        // Eight dp of room around the glyph.
        val inside = (8 * resources.displayMetrics.density).toInt()
        setPadding(inside, inside, inside, inside)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(R.color.family_mark))
        }
    }

    /**
     * CalmView reads SIZE_DP to size the box it places the mark in.
     */
    companion object {

        /** Width and height of the mark, in dp. */
        const val SIZE_DP = 44
    }
}
