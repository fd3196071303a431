/*
 * Shows one LightScreen as a full-size card. show() swaps the photo and the mark only when they
 * changed, pushes text, colours and video into the child views, then requests layout and ticks
 * once. onMeasure asks lightLayout for boxes that fit the given size and whether a video is
 * present, keeps them, and measures each child exactly to its box. onLayout places the children in
 * those kept boxes, so it depends on measure having run first. tick() refreshes the time bar and
 * clock text, and while attached it reposts itself for the next whole second; detaching cancels it
 * and pauses the glow.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import dev.symebex.ze.clock.TabletClock
import dev.symebex.ze.schedule.clockText

/**
 * One segment on glass: photo or place name, video, icon, sentence, time bar
 * and clock, laid out by [lightLayout].
 */
class LightView(context: Context) : ViewGroup(context) {

	private val clock = TabletClock(context)
	private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
	private val place = FittedText(context, Layout.Alignment.ALIGN_CENTER, tallest = 0.4f)
	private val video = LibrasVideo(context)
	private val icon = ImageView(context)
	private val sentence = FittedText(context, Layout.Alignment.ALIGN_NORMAL, tallest = 0.42f)
	private val bar = TimeBar(context)
	private val time = FittedText(context, Layout.Alignment.ALIGN_OPPOSITE, tallest = 0.8f, widest = 1f)
	private val glow = Glow(this)

	private var mark: View? = null
	private var screen: LightScreen? = null
	private var boxes: LightLayout? = null

	init {
		listOf<View>(photo, place, video, icon, sentence, bar, time).forEach(::addView)
	}

	/** Shows [new]; the same screen again changes nothing. */
	fun show(new: LightScreen) {
		// A screen equal to the one already held returns before any work, so neither layout nor a
		// tick is requested.
		if (new == screen) return
		// The photo is only decoded again when it changed or nothing is held.
		val held = new.photo == screen?.photo
		// Decoding also runs when the photo is unchanged but the ImageView is empty. For example,
		// on the first show with a null photo, held is true because both sides are null, yet there
		// is no drawable.
		if (!held || photo.drawable == null) {
			photo.setImageBitmap(new.readPhoto(context))
		}
		// The old mark view is removed before the new one is built and added; a null mark leaves
		// no extra child.
		if (new.mark != screen?.mark) {
			mark?.let(::removeView)
			mark = new.mark?.view(context)?.also(::addView)
		}
		screen = new

		val segment = new.segment
		val ink = segment.light.ink
		glow.show(segment.light, new.callingSince)
		// Photo and place name are shown one at a time: the place name shows only when no bitmap
		// is held, for example when readPhoto returned null.
		photo.isVisible = photo.hasPicture()
		place.isVisible = !photo.hasPicture()
		place.show(segment.placeName, ink)
		sentence.show(segment.sentence, ink)
		video.isVisible = segment.videoId != null
		// faded(0.12f) sets alpha to (255 * 0.12).toInt() = 30 of 255.
		video.show(new.video, ink.faded(0.12f))
		// The video's presence changes the boxes in onMeasure, and tick() updates the bar and
		// clock right away instead of waiting for the next second.
		requestLayout()
		tick()
	}

	/**
	 * True only for a BitmapDrawable that holds a bitmap; any other drawable counts as no picture.
	 */
	private fun ImageView.hasPicture() = (drawable as? BitmapDrawable)?.bitmap != null

	private val ticking = Runnable { tick() }

	private fun tick() {
		// Any pending tick is dropped first, so calls from show and onAttachedToWindow never leave
		// two chains running.
		removeCallbacks(ticking)
		val shown = screen ?: return
		val now = clock.now()
		bar.show(shown.segment.leftAt(now), shown.segment.light.ink)
		time.show(now.clockText(shown.zone), shown.segment.light.ink)
		// Views are updated even while detached, but the next tick is only posted while attached;
		// onAttachedToWindow restarts the chain.
		if (!isAttachedToWindow) return
		// The next tick lands on the next whole second.
		val millis = 1_000L
		// For example, at an epoch millisecond ending in 345, 345 % 1000 = 345 and the delay is
		// 655 ms.
		postDelayed(ticking, millis - now.toEpochMilli() % millis)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		tick()
		glow.resume()
	}

	override fun onDetachedFromWindow() {
		removeCallbacks(ticking)
		glow.pause()
		super.onDetachedFromWindow()
	}

	override fun onMeasure(widthSpec: Int, heightSpec: Int) {
		val width = MeasureSpec.getSize(widthSpec)
		val height = MeasureSpec.getSize(heightSpec)
		setMeasuredDimension(width, height)
		// Without a screen, the view takes its full given size, measures no children and leaves
		// boxes as they were.
		val segment = screen?.segment ?: return
		// The boxes are kept for onLayout; the video flag decides whether lightLayout returns a
		// video box.
		val created = lightLayout(width, height, segment.videoId != null).also { boxes = it }
		// The icon is sized to its box's width before it is measured.
		icon.showIcon(segment, created.icon.width)
		created.eachBox { child, box ->
			child.measure(
				MeasureSpec.makeMeasureSpec(box.width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(box.height, MeasureSpec.EXACTLY)
			)
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		boxes?.eachBox { child, box -> child.layout(box.left, box.top, box.right, box.bottom) }
	}

	/** Pairs every child with its box; the mark is a fixed 44dp square in the photo's top corner. */
	private fun LightLayout.eachBox(use: (View, Box) -> Unit) {
		// Inside this extension, bare names such as photo, bar, video and clock are LightLayout's
		// boxes, which is why the child views need this@LightView. The inset is the bar box's left
		// edge.
		val inset = bar.left
		use(this@LightView.photo, photo)
		// The place box is the photo box shrunk by the inset on every side. For example, with an
		// inset of 24 and a photo 0..600 wide, the place spans 24..576.
		use(place, Box(photo.left + inset, photo.top + inset, photo.right - inset, photo.bottom - inset))
		// No box when the segment has no video.
		video?.let { use(this@LightView.video, it) }
		use(this@LightView.icon, icon)
		use(this@LightView.sentence, sentence)
		use(this@LightView.bar, bar)
		use(time, clock)
		// At density 2.0, size is 88 px and margin is 29 px, so the mark's right edge sits 29 px
		// inside the photo's right edge.
		val size = (FamilyMark.SIZE_DP * resources.displayMetrics.density).toInt()
		val margin = size / 3
		mark?.let { use(it, Box(photo.right - margin - size, photo.top + margin, photo.right - margin, photo.top + margin + size)) }
	}
}
