/*
 * Draws one drawable, either an arrow or an in-place marker, rotated by the last stored azimuth
 * and anchored to the view's top-left or bottom-left corner as chosen at construction. setPointer
 * and setInPlace swap the drawable and flip isPointerState, returning early when already in the
 * requested state. setAzimuth only stores the angle, so the new angle shows after the view is next
 * drawn.
 */
package su.selralia.forestplaces.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.res.ResourcesCompat

import su.selralia.forestplaces.R

class MyPlacePointer : View {

    companion object {
        private const val PADDING = 0
    }

    private var placePointer: Drawable
    private var azimuth = 0f // last azimuth
    var isPointerState = true
    private val sideTop: Boolean

    constructor(context: Context) : super(context) {
        placePointer = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_arrow_up_circle_green, null)!!
        sideTop = true
    }

    constructor(context: Context, sideTop: Boolean) : super(context) {
        placePointer = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_arrow_up_circle_green, null)!!
        this.sideTop = sideTop
    }

    fun setPointer(context: Context) {
        // Already showing the arrow, so the drawable is not loaded again.
        if (isPointerState) return
        placePointer = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_arrow_up_circle_green, null)!!
        isPointerState = true
    }

    fun setInPlace(context: Context) {
        if (!isPointerState) return
        placePointer = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_in_place_green, null)!!
        isPointerState = false
    }

    override fun onDraw(canvas: Canvas) {
        // Converts PADDING from dp to pixels; with PADDING at 0 the result is 0 at any density.
        val padding = (PADDING * resources.displayMetrics.density).toInt()
        canvas.save()

        if (sideTop) {
            // Canvas rotation is clockwise, so 360 - azimuth turns the other way around the
            // drawable's centre, e.g. azimuth 90 gives 270 degrees.
            canvas.rotate(360 - azimuth, (placePointer.minimumWidth shr 1).toFloat() + padding, (placePointer.minimumHeight shr 1).toFloat() + padding)
            placePointer.setBounds(padding, padding, padding + placePointer.minimumWidth, padding + placePointer.minimumHeight)
        } else {
            // Pivot sits at the centre of the drawable pinned to the bottom edge, e.g. height 200
            // and a 48-pixel drawable give pivot y 176 and bounds top 152.
            canvas.rotate(360 - azimuth, (placePointer.minimumWidth shr 1).toFloat() + padding, height - (placePointer.minimumHeight shr 1).toFloat() - padding)
            placePointer.setBounds(padding, height - placePointer.minimumHeight - padding, padding + placePointer.minimumWidth, height - padding)
        }
        placePointer.draw(canvas)
        // Restores the saved canvas so the rotation does not reach the super.onDraw call.
        canvas.restore()

        super.onDraw(canvas)
    }

    fun setAzimuth(aAzimuth: Float) {
        azimuth = aAzimuth
    }
}
