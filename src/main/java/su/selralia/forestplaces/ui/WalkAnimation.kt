/*
 * Drives the guidance button's walk state: initAnimation installs an animated icon and returns it,
 * and setButtonImageWalking then switches the label, colour and animation between walking and
 * stopped.
 */
package su.selralia.forestplaces.ui

import android.content.Context
import android.graphics.drawable.AnimationDrawable

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import su.selralia.forestplaces.R


object WalkAnimation {


    fun initAnimation(guidanceFab: ExtendedFloatingActionButton): AnimationDrawable {
        guidanceFab.setIconResource(R.drawable.walk_anim_list)

        // The cast throws ClassCastException unless the resource inflates to an AnimationDrawable.
        return guidanceFab.icon as AnimationDrawable
    }

    /**
     * walkAnimation may be null, in which case only the text and colour change.
     */
    fun setButtonImageWalking(
        context: Context, isWalking: Boolean,
        guidanceFab: ExtendedFloatingActionButton,
        walkAnimation: AnimationDrawable?
    ) {
        if(isWalking) {
            guidanceFab.text = context.resources.getString(R.string.stop)
            guidanceFab.setBackgroundColor(
                context.resources.getColor(R.color.colorDeepOrange600, null)
            )
            walkAnimation?.start()
        } else {
            guidanceFab.text = context.resources.getString(R.string.start)
            walkAnimation?.stop()
            guidanceFab.setBackgroundColor(
                context.resources.getColor(R.color.colorBrightGreen, null)
            )
        }
    }
}
