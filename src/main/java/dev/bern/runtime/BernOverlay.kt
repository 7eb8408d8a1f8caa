/*
 * Keeps one floating window per overlay id above other apps, built from a JSON state of text lines
 * and optional buttons. show adds the window on first use and rebuilds its contents on every later
 * call. Three maps and a set keyed by id share the state: the last JSON, the root view, its layout
 * parameters and whether the button bar is revealed. A tap toggles the bar through bar(), which
 * schedules an auto-hide on the main-thread Handler with the id as token and redraws from the
 * stored JSON. A drag moves the window and keeps its position in shared preferences; hide cancels
 * the callbacks and drops the entries.
 */
package dev.bern.runtime

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Draws overlay windows above other apps, one per id, from a JSON state: text lines and an
// optional bar of buttons that a tap on the overlay reveals.
object BernOverlay {

    // Latest state json per overlay, so the overlay can be redrawn when its button bar toggles.
    private val shown = mutableMapOf<String, String>()

    /**
     * Pending auto-hides for this id are cancelled first, so each tap or button press restarts the
     * timer instead of stacking callbacks. With no stored state or an empty buttons array the bar
     * is forced off. When on, a callback is posted for now plus 5 × 1000 = 5000 ms that hides it
     * again, and the overlay is then redrawn from its stored JSON.
     */
    private fun bar(context: Context, id: String, on: Boolean) {
        main.removeCallbacksAndMessages(id)
        val buttons = shown[id]?.let { JSONObject(it).optJSONArray("buttons") }
            ?.length() ?: 0
        // The set must change before show runs, because show reads it to decide whether to draw
        // the bar.
        barred(context, id, on && buttons > 0)
        if (on && buttons > 0) main.postAtTime({ bar(context, id, false) }, id, SystemClock.uptimeMillis() + BAR_SECONDS * 1000)
        shown[id]?.let { show(context, id, it) }
    }

    private const val BAR_SECONDS = 5L

    /**
     * Callbacks are posted with the overlay id as token, so removeCallbacksAndMessages(id) cancels
     * only that overlay's auto-hide.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * In dp; multiplied by display density, e.g. 48 × 2.75 = 132 px.
     */
    private const val BAR_HEIGHT = 48

    /**
     * Returns early when already in the requested state, so the y shift is applied once per
     * change. Revealing raises the window by the bar height, letting the bar grow above text that
     * stays put; the shift only edits the params and takes effect at the next updateViewLayout.
     */
    private fun barred(context: Context, id: String, on: Boolean) {
        if (on == id in barred) return
        if (on) barred.add(id) else barred.remove(id)
        val up = (BAR_HEIGHT * context.resources.displayMetrics.density).toInt()
        layouts[id]?.let { it.y += if (on) -up else up }
    }

    private val views = mutableMapOf<String, LinearLayout>()
    private val layouts = mutableMapOf<String, WindowManager.LayoutParams>()
    private val barred = mutableSetOf<String>()

    fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)

    // Opens the system screen where the user grants the overlay permission.
    fun ask(context: Context) {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Holds the kept position under the keys "<id>.x" and "<id>.y".
     */
    private fun kept(context: Context) = context
        .getSharedPreferences("bern.overlay", Context.MODE_PRIVATE)

    /**
     * Without the overlay permission it returns before storing the JSON, so nothing is kept for a
     * later redraw.
     */
    fun show(context: Context, id: String, json: String) {
        if (!allowed(context)) return
        shown[id] = json
        val windows = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val state = JSONObject(json)
        val lines = state.optJSONArray("lines") ?: JSONArray()
        val buttons = state.optJSONArray("buttons") ?: JSONArray()
        val locked = state.optBoolean("locked")
        val density = context.resources.displayMetrics.density
        // Created once per id and reused, so a dragged position and the bar offset survive later
        // calls.
        val params = layouts.getOrPut(id) {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                // Kept position, else centred at 18% of the screen height from the top.
                x = kept(context).getInt("$id.x", 0)
                // E.g. a 2400 px tall screen gives a default y of 432.
                y = kept(context).getInt("$id.y", (context.resources.displayMetrics.heightPixels * 0.18).toInt())
            }
        }
        // Locked overlays take no touches at all (tap-through).
        if (locked) barred(context, id, false)
        // Set or cleared on every call, so an overlay that stops being locked becomes touchable
        // again.
        params.flags = if (locked) params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            else params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        // The view and its listener are built and added to the window manager only on the first
        // show for an id; later calls reach the window through updateViewLayout alone.
        val root = views.getOrPut(id) {
            LinearLayout(context).also { linear ->
                linear.orientation = LinearLayout.VERTICAL
                linear.gravity = Gravity.CENTER_HORIZONTAL
                val pad = (12 * density).toInt()
                linear.setPadding(pad, pad / 2, pad, pad / 2)
                // Drag + tap: watch the gesture to its end, then either commit the position or
                // toggle the bar. Movement past the touch slop counts as a drag.
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                var startX = 0
                var startY = 0
                var touchX = 0f
                var touchY = 0f
                var dragged = false
                linear.setOnTouchListener { _, event ->
                    when (event.action) {
                        // Records the window and finger positions as the origin of the drag.
                        MotionEvent.ACTION_DOWN -> {
                            startX = params.x
                            startY = params.y
                            touchX = event.rawX
                            touchY = event.rawY
                            dragged = false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // Once the finger passes the slop on either axis, dragged stays true
                            // for the rest of the gesture. The window then follows the finger
                            // delta: a start y of 432 and a 100 px downward move give 532.
                            if (abs(event.rawX - touchX) > slop
                                || abs(event.rawY - touchY) > slop) dragged = true
                            if (dragged) {
                                params.x = startX + (event.rawX - touchX).toInt()
                                params.y = startY + (event.rawY - touchY).toInt()
                                windows.updateViewLayout(linear, params)
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            if (dragged) {
                                // Store display coords, excluding a transient shown button strip.
                                val reveal = if (id in barred) (BAR_HEIGHT * density).toInt() else 0
                                kept(context).edit()
                                    .putInt("$id.x", params.x)
                                    .putInt("$id.y", params.y + reveal)
                                    .apply()
                            } else {
                                // A touch that never passed the slop counts as a tap and flips the
                                // bar.
                                bar(context, id, id !in barred)
                            }
                        }
                    }
                    // Consuming every event keeps the MOVE and UP events of a gesture coming to
                    // this listener.
                    true
                }
                windows.addView(linear, params)
            }
        }
        // Contents are rebuilt from scratch each time; only the root view and its params persist.
        root.removeAllViews()
        // An overlay whose place is "taskbar" never draws the bar, even while its id is in the
        // set.
        val showBar = id in barred && buttons.length() > 0 && state.optString("place") != "taskbar"
        if (showBar) {
            root.addView(LinearLayout(context).also { bar ->
                bar.orientation = LinearLayout.HORIZONTAL
                bar.gravity = Gravity.CENTER_HORIZONTAL
                bar.setPadding(0, 0, 0, (12 * density).toInt())
                val size = (36 * density).toInt()
                for (index in 0 until buttons.length()) {
                    val button = buttons.getJSONObject(index)
                    val identity = button.optString("id")
                    bar.addView(
                        ImageView(context).apply {
                            setImageDrawable(BernOverlaySymbol(button.optString("symbol")))
                            setPadding(
                                (9 * density).toInt(),
                                (9 * density).toInt(),
                                (9 * density).toInt(),
                                (9 * density).toInt(),
                            )
                            background = GradientDrawable().also {
                                it.shape = GradientDrawable.OVAL
                                it.setColor(0x4D000000)
                            }
                            contentDescription = button.optString("symbol")
                            setOnClickListener {
                                // The ids go to the engine as bytes, then bar stays on and its
                                // five-second timer restarts.
                                BernNative.overlayPressed(id.toByteArray(), identity.toByteArray())
                                bar(context, id, true)
                            }
                        },
                        LinearLayout.LayoutParams(size, size).also {
                            // A 10 dp gap between buttons, none before the first.
                            if (index > 0) it.marginStart = (10 * density).toInt()
                        },
                    )
                }
            })
        }
        for (index in 0 until lines.length()) {
            val line = lines.getJSONObject(index)
            val text = line.optString("text")
            // Lines with missing or empty text add no view and do not count toward visibility.
            if (text.isEmpty()) continue
            root.addView(
                TextView(context).also {
                    it.text = text
                    it.setTextSize(TypedValue.COMPLEX_UNIT_SP, line.optDouble("size", 18.0).toFloat())
                    // Defaults to opaque white; Color.parseColor throws IllegalArgumentException
                    // on a string it cannot parse.
                    it.setTextColor(Color.parseColor(line.optString("color", "#ffffffff")))
                    if (line.optBoolean("bold")) it.setTypeface(it.typeface, Typeface.BOLD)
                    it.setShadowLayer(4 * density, 0f, 1.5f * density, 0xD9000000.toInt())
                    it.gravity = Gravity.CENTER_HORIZONTAL
                },
            )
        }
        // A locked overlay is drawn text alone, like a caption over the screen: no capsule.
        root.background = if (locked) null else GradientDrawable().also {
            it.setColor(0x4D000000)
            it.cornerRadius = 12 * density
        }
        // The bar alone does not keep the window visible: with the bar shown and no text lines,
        // childCount is 1, not above 1, so it becomes GONE.
        root.visibility = if (root.childCount > (if (showBar) 1 else 0)) View.VISIBLE else View.GONE
        // Pushes the flag and position changes held in params to the window manager.
        windows.updateViewLayout(root, params)
    }

    /**
     * The kept position in preferences stays, so a later show of the same id reopens where it was
     * left. With no view for the id, only the timer, the bar state and the stored JSON are
     * cleared.
     */
    fun hide(context: Context, id: String) {
        main.removeCallbacksAndMessages(id)
        barred(context, id, false)
        shown.remove(id)
        val root = views.remove(id) ?: return
        layouts.remove(id)
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(root)
    }
}
