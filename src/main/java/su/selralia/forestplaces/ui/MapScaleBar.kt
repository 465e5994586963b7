package su.selralia.forestplaces.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.location.Location
import android.util.AttributeSet
import android.util.DisplayMetrics

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

import su.selralia.forestplaces.R

/**
 * Scale bar for a GoogleMap. It measures how many metres one inch of screen covers at the view's
 * centre, then draws the largest METERS length that fits in that inch.
 */
class MapScaleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatImageView(context, attrs, defStyleAttr) {
    enum class ColorMode {
        COLOR_MODE_AUTO,
        /**
         * Any mode other than WHITE and AUTO takes the dark colours.
         */
        COLOR_MODE_DARK, COLOR_MODE_WHITE
    }

    private var mMap: GoogleMap? = null
    private var mXOffset = 10.0f //The scale bar is drawn at least mXOffset pixels from the right of the view
    private var mYOffset = 10.0f //The scale bar is drawn at least mYOffset pixels from the bottom of the view
    private var mLineWidth = 4.0f
    private var mTextSize = 15.0f
    private var mTextPadding = 4.0f

    var mColorMode = ColorMode.COLOR_MODE_AUTO
    private var mXdpi: Float
    private var mYdpi: Float

    init {
        mXdpi = context.resources.displayMetrics.xdpi
        mYdpi = context.resources.displayMetrics.ydpi
        // Must run after mXdpi and mYdpi are set, since pxToDp reads mYdpi.
        setLineWidth(mLineWidth)
        setTextSize(mTextSize)
        setTextPadding(mTextPadding)
    }

    fun addTarget(map: GoogleMap) {
        mMap = map
        // Replaces any camera-move listener already on the map. Each camera move redraws the bar.
        mMap!!.setOnCameraMoveListener { invalidate() }
    }

    private fun setLineWidth(lineWidth: Float) {
        mLineWidth = pxToDp(lineWidth)
    }

    private fun setTextSize(textSize: Float) {
        mTextSize = pxToDp(textSize)
    }

    private fun setTextPadding(textPadding: Float) {
        mTextPadding = pxToDp(textPadding)
    }

    private fun pxToDp(px: Float): Float {
        // Scales by ydpi/160. For example, 4 at ydpi 320 gives 8.
        return px * (mYdpi / DisplayMetrics.DENSITY_DEFAULT)
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until addTarget has been called.
        if (mMap == null) {
            // Can't display a scale without a target!
            return
        }
        canvas.save()
        drawScaleBarPicture(canvas)
        canvas.restore()
    }

    private fun drawScaleBarPicture(canvas: Canvas) {
        //Color decision logic
        val fillColor: Int
        var strokeColor: Int
        // WHITE gives white fill with grey outline, and dark reverses it. AUTO uses white only on
        // satellite and hybrid maps.
        if (mColorMode == ColorMode.COLOR_MODE_WHITE) {
            //User set color
            fillColor = Color.WHITE
            strokeColor = Color.GRAY
        } else if (mColorMode != ColorMode.COLOR_MODE_AUTO) {
            //Dark mode
            fillColor = Color.GRAY
            strokeColor = Color.WHITE
        } else {
            //User selected Auto
            if (mMap!!.mapType == GoogleMap.MAP_TYPE_SATELLITE || mMap!!.mapType == GoogleMap.MAP_TYPE_HYBRID) {
                //Use best color for map being displayed
                fillColor = Color.WHITE
                strokeColor = Color.GRAY
            } else {
                //Default for other map types
                fillColor = Color.GRAY
                strokeColor = Color.WHITE
            }
        }

        drawXMetric(canvas, fillColor, strokeColor)
    }

    private fun drawXMetric(canvas: Canvas, fillColor: Int, strokeColor: Int) {
        val projection = mMap!!.projection
        //Find the latlng that is in the left-ish and right-ish
        //We need the view to be fully rendered here, this can be reached from CameraMoveListener, so it should be ok
        val leftX = width / 2 - mXdpi / 2
        // Both sample points sit at mid-height, mXdpi pixels (one inch) apart and centred
        // horizontally.
        val rightX = width / 2 + mXdpi / 2
        val midY = height / 2
        val pointLatLngStart: LatLng =
            projection.fromScreenLocation(Point(leftX.toInt(), midY))
        val pointLatLngEnd: LatLng = projection.fromScreenLocation(Point(rightX.toInt(), midY))

        // Calculate the real distance that one inch of the screen shows
        val pointLocation1 = Location("ScaleBar location p1")
        val pointLocation2 = Location("ScaleBar location p2")

        pointLocation1.latitude = pointLatLngStart.latitude
        pointLocation2.latitude = pointLatLngEnd.latitude
        pointLocation1.longitude = pointLatLngStart.longitude
        pointLocation2.longitude = pointLatLngEnd.longitude

        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        fill.style = Paint.Style.FILL
        fill.color = fillColor

        // Copies fill's anti-aliasing. Stroke width is a fifth of mLineWidth.
        val line = Paint(fill)
        line.color = strokeColor
        line.style = Paint.Style.STROKE
        //Adjusting line width to relate with the line width in the bounding line path
        line.strokeWidth = mLineWidth / 5

        val textFill = Paint(fill)
        textFill.textSize = mTextSize

        // Text is drawn with this outline first, then textFill on top.
        val textLine = Paint(line)
        textLine.textSize = mTextSize

        // Calculates the distance
        val result = pointLocation1.distanceTo(pointLocation2)

        //Decide how long the scale should be based on the above distance
        val regX = findNextSmallestInUnit(result)

        //mXdpi pixels show result meters, so regX meters take this many pixels
        val dpX = mXdpi / result * regX

        //Get the text
        val scaleXText = scaleBarLengthText(regX)
        //Measure the text
        val boundsX = Rect()
        textFill.getTextBounds(scaleXText, 0, scaleXText.length, boundsX)

        //The text should be mXOffset pixels from the right border, and mYOffset+lineWidth pixels from the bottom border
        val pointTextPos = PointF(
            canvas.width - mXOffset - boundsX.width() - mTextPadding,
            (canvas.height - mYOffset - mTextPadding * 2 - mLineWidth)
        )
        // Building the bounded path:
        // a horizontal bar with a tick at its left end, drawn from the bottom right corner
        val boundedLine = Path()
        boundedLine.fillType = Path.FillType.EVEN_ODD

        //draw the path
        boundedLine.moveTo(
            canvas.width - mXOffset,
            canvas.height - mYOffset - mTextPadding
        )                //Bottom right corner
        // The bar spans dpX pixels including the tick. For example, mXdpi 400 with 730 m per inch
        // gives regX 500 and dpX ≈ 274 px.
        boundedLine.rLineTo(-dpX + mLineWidth, 0f) //Along the bottom of the bar

        boundedLine.rLineTo(-mLineWidth, 0f) //Bottom left corner of the tick
        boundedLine.rLineTo(0f, -mLineWidth)

        // The tick rises 0.6 of the text height above the bar.
        boundedLine.rLineTo(0f, -boundsX.height() * 0.6f) //Up the tick
        boundedLine.rLineTo(mLineWidth, 0f) //Across the top of the tick
        boundedLine.rLineTo(0f, boundsX.height() * 0.6f) //Down to the top of the bar
        boundedLine.rLineTo(dpX - mLineWidth, 0f) //Along the top of the bar
        boundedLine.close() //Back to the bottom right corner

        //Draw the filled shape
        canvas.drawPath(boundedLine, fill)
        //Outline
        canvas.drawPath(boundedLine, line)

        //text outline
        canvas.drawText(scaleXText, pointTextPos.x, pointTextPos.y, textLine)
        //text
        canvas.drawText(scaleXText, pointTextPos.x, pointTextPos.y, textFill)
    }


    /**
     * Returns the largest METERS value ≤ value. For example, 730 gives 500, below 1 gives 1, and
     * anything above 2000000 gives 2000000.
     */
    private fun findNextSmallestInUnit(value: Float): Int {
        var nextSmallest = METERS[0]

        for (meters in METERS) {
            // The break relies on METERS being ascending.
            if (meters - value <= 0) {
                nextSmallest = meters
            } else {
                break
            }
        }
        return nextSmallest
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the measure specs. Width is one inch, and height fits two text sizes, four
        // paddings and the line.
        setMeasuredDimension(
            mXdpi.toInt(), (mTextPadding * 4 + mTextSize * 2 + mLineWidth).toInt()
        )
    }

    private fun scaleBarLengthText(value: Int): String {
        // Every METERS value ≥ 1000 is a multiple of 1000, so the integer division loses nothing.
        if (value >= 1000) {
            val formatKiloMeters = context.getString(R.string.format_distance_km_brief)
            return String.format(formatKiloMeters, value / 1000)
        }
        val formatMeters = context.getString(R.string.format_distance_m_brief)
        return String.format(formatMeters, value)
    }

    companion object {
        /**
         * Must stay ascending for findNextSmallestInUnit.
         */
        private val METERS = intArrayOf(
            1, 2, 3, 5, 10, 20, 30, 50, 100, 200, 300, 500, 1000, 2000, 3000, 5000, 10000, 20000,
            30000, 50000, 100000, 200000, 500000, 1000000, 2000000
        ) //Candidate scale bar lengths in meters
    }
}
