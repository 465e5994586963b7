package su.selralia.forestplaces.utils.osmpl

import android.graphics.Paint
import android.graphics.Path
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.milestones.MilestoneManager
import org.osmdroid.views.overlay.milestones.MilestoneMiddleLister
import org.osmdroid.views.overlay.milestones.MilestonePathDisplayer

/**
 * An osmdroid Polyline that draws an arrow head in the middle of each segment, pointing along the
 * line (or against it when inverted), in the line's colour and sized by its width.
 */
class PolylineWithArrow : Polyline() {
    fun setDrawDirectionalArrows(drawDirectionalArrows: Boolean, invertDirection: Boolean) {
        if (!drawDirectionalArrows) {
            setMilestoneManagers(null)
            return
        }
        val size = outlinePaint.strokeWidth * 2
        val arrow = Path().apply { moveTo(size, 0f); lineTo(-size, size); lineTo(-size, -size); close() }
        val paint = Paint(outlinePaint).apply { style = Paint.Style.FILL }
        val displayer = MilestonePathDisplayer(if (invertDirection) 180.0 else 0.0, true, arrow, paint)
        // A mutable list: osmdroid clears it when the map is detached.
        setMilestoneManagers(arrayListOf(MilestoneManager(MilestoneMiddleLister(0.0), displayer)))
    }
}
