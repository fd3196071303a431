/*
 * Puts one LightView or StripView at a time into a system overlay window through WindowManager.
 * cover and strip both go through replace, which skips a repeat of the same surface and screen,
 * adds the new window before removing the old one, and records what is shown. clear removes the
 * window and forgets both. Window parameters come from a single helper and differ only in title,
 * height and extra flags. The extensions at the end hide or restore the system bars: from API 30
 * they use the insets controller, and below it the older visibility flags.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

/**
 * Draws a screen over whatever is already on display: a full cover or a strip
 * along the top. Both need the permission to draw over other apps.
 */
class Overlay(private val context: Context) {

	private val windows = context.getSystemService(WindowManager::class.java)
	private var view: View? = null
	private var shown: Pair<Surface, LightScreen>? = null

	/**
	 * The builder lambda runs only after replace's checks pass, so no view is created for a repeat
	 * or without the permission.
	 */
	fun cover(screen: LightScreen) = replace(Surface.COVER, screen) {
		val card = LightView(context).apply { show(screen) }
		val params = params("ZeCover", MATCH_PARENT).apply {
			// Keep the display awake while the cover is up.
			flags = flags or FLAG_KEEP_SCREEN_ON
		}
		card to params
	}

	fun strip(screen: LightScreen) = replace(Surface.STRIP, screen) {
		// A smallestScreenWidthDp of 600 or more gets the 88 dp strip, and anything else gets 64
		// dp. For example, 88 dp at density 2.0 is 176 px, which is used both for the StripView
		// and as the window height.
		val tablet = context.resources.configuration.smallestScreenWidthDp >= TABLET_DP
		val dp = if (tablet) STRIP_DP else PHONE_STRIP_DP
		val height = (dp * context.resources.displayMetrics.density).toInt()
		val strip = StripView(context, screen, height)
		val params = params("ZeStrip", height).apply {
			// Neither focus nor touches: input goes to the app beneath.
			flags = flags or FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE
		}
		strip to params
	}

	fun clear() {
		// Only a view that is present is removed, so a second clear removes nothing.
		view?.let(windows::removeView)
		view = null
		shown = null
	}

	private fun replace(surface: Surface, screen: LightScreen, build: () -> Pair<View, WindowManager.LayoutParams>) {
		// Pair equality compares both parts, so a cover and a strip of the same screen count as
		// different and the window is rebuilt.
		if (shown == surface to screen) return
		// Without the permission, log it and show nothing.
		if (!Settings.canDrawOverlays(context)) {
			Log.w("Ze", "cannot cover other apps: the permission is missing")
			return
		}
		val previous = view
		val (next, params) = build()
		// The new window is added before the old one is removed, so both are present for a moment
		// and the old one only goes once its replacement is in place.
		windows.addView(next, params)
		// The cover takes the whole screen, system bars included.
		if (surface == Surface.COVER) next.hideSystemBars()
		previous?.let(windows::removeView)
		view = next
		shown = surface to screen
	}

	private fun params(name: String, height: Int): WindowManager.LayoutParams =
		WindowManager.LayoutParams(
			MATCH_PARENT,
			height,
			// Above other applications.
			TYPE_APPLICATION_OVERLAY,
			FLAG_LAYOUT_IN_SCREEN or FLAG_LAYOUT_NO_LIMITS,
			PixelFormat.OPAQUE
		).apply {
			title = name
			// With MATCH_PARENT width, top-start gravity puts the strip along the top edge of the
			// display.
			gravity = Gravity.TOP or Gravity.START
			// Also draw into a cutout on the short edges.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
			}
			// Fit no insets.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setFitInsetsTypes(0)
		}

	private companion object {
		const val STRIP_DP = 88
		const val PHONE_STRIP_DP = 64
		const val TABLET_DP = 600
	}
}

/** Hides the system bars; only the cover uses this. */
@Suppress("DEPRECATION")
fun View.hideSystemBars() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		// The controller is looked up in a posted runnable, after addView has taken effect; if it
		// is still null, nothing is hidden.
		post {
			windowInsetsController?.apply {
				systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
				hide(WindowInsets.Type.systemBars())
			}
		}
	} else {
		// Below API 30 the deprecated flags are used; IMMERSIVE_STICKY lets swiped-in bars hide
		// again, which matches the transient behaviour set above.
		systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			or View.SYSTEM_UI_FLAG_FULLSCREEN
			or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
	}
}

/**
 * Counterpart of hideSystemBars; below API 30, setting SYSTEM_UI_FLAG_VISIBLE replaces every flag
 * that hideSystemBars set.
 */
@Suppress("DEPRECATION")
fun View.showSystemBars() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) post { windowInsetsController?.show(WindowInsets.Type.systemBars()) }
	else systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}
