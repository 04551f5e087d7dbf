/*
 * Robolectric tests for the main screen and settings. One test starts the app, saves a picture of
 * the first screen, visits all four tabs and opens settings from the menu. The other flips the
 * first preference and checks that the first kana tab then shows its keyboard in place of the
 * canvas.
 */
package info.valtelin.trainlang

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import androidx.preference.PreferenceFragmentCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdView
import info.valtelin.trainlang.fragments.KanaTrainFragment
import info.valtelin.trainlang.fragments.PronunciationFragment
import info.valtelin.trainlang.hiragana.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Native graphics mode makes draw() paint real pixels into the bitmap saved below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * Also the README's start command: it writes the first screen to target/main-screen.png.
     */
    @Test
    fun startsOnPronunciationAndReachesEveryScreen() {
        val controller = startOnTab(0)
        val activity = controller.get()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        for (tab in 0..3) {
            activity.findViewById<ViewPager2>(R.id.pager)!!.currentItem = tab
            ShadowLooper.idleMainLooper()
            // FragmentStateAdapter tags each fragment "f" followed by its item id, which for this
            // adapter is the position.
            val fragment = activity.supportFragmentManager.findFragmentByTag("f$tab")!!
            assertTrue(if (tab == 0) fragment is PronunciationFragment else fragment is KanaTrainFragment)
            assertTrue(fragment.requireView().isShown)
            // Every screen must have put an AdView as the first child of its ad container.
            assertTrue(fragment.requireView().findViewById<FrameLayout>(R.id.adContainer)!!.getChildAt(0) is AdView)
        }
        shadowOf(activity).clickMenuItem(0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Taken through to destroy, so the activity does not outlive the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun handwritingSwitchedOffInSettingsGivesSeionItsKeyboard() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = (settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat).listView
        // Clicking the first row of the list toggles that preference and stores it; the kana tab
        // started next reads the new value.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val view = tabView(startOnTab(1).get(), 1)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.keybordLayout)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.gestureCanvas)!!.visibility)
    }
}
