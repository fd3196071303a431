/*
 * Checks the app's resources under Robolectric. MainActivity's first screen carries the link form,
 * the three setup layouts inflate, and the format strings and the plural fill in their arguments
 * as written. Every string and drawable id resolves.
 */
package dev.symebex.ze.setup

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.symebex.ze.MainActivity
import dev.symebex.ze.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun mainActivityStartsOnTheLinkScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.link_address))
        assertNotNull(activity.findViewById<EditText>(R.id.link_code))
        assertEquals("Link", activity.findViewById<Button>(R.id.link_go).text.toString())
        assertNotNull(activity.findViewById<TextView>(R.id.link_wrong))
    }

    @Test
    fun everyLayoutInflatesAndEveryStringFormats() {
        val inflater = LayoutInflater.from(context)
        for (layout in listOf(R.layout.setup_link, R.layout.setup_permission, R.layout.setup_done)) {
            assertNotNull(inflater.inflate(layout, null))
        }
        assertEquals("2 of 5", context.getString(R.string.permission_count, 2, 5))
        assertEquals("3 of 7 files missing", context.getString(R.string.done_files, 3, 7))
        assertEquals("Still off: Battery", context.getString(R.string.done_missing, context.getString(R.string.permission_battery)))
        // The first 4 picks the plural form and the second fills the format argument, so both are
        // needed for "4 minutes".
        assertEquals("Too many tries. Wait 4 minutes.", context.resources.getQuantityString(R.plurals.link_too_many, 4, 4))
        // Reflects over the generated R.string and R.drawable classes, so any resource added later
        // is checked without touching this test. getString and getDrawable throw on an id that
        // does not resolve.
        for (field in R.string::class.java.fields) assertNotNull(context.getString(field.getInt(null)))
        for (field in R.drawable::class.java.fields) assertNotNull(context.getDrawable(field.getInt(null)))
    }
}
