package info.valtelin.trainlang

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import info.valtelin.trainlang.hiragana.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

// What the tests share: starting the app on a tab, and reading its screens as a user sees them.

fun key(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/**
 * Stores [prefs] (Boolean or Int values), starts MainActivity and selects [tab].
 */
fun startOnTab(tab: Int, vararg prefs: Pair<String, Any>): ActivityController<MainActivity> {
    val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
    for ((name, value) in prefs) {
        if (value is Int) editor.putInt(name, value) else editor.putBoolean(name, value as Boolean)
    }
    editor.commit()
    // Material's SnackbarManager outlives a test, and the timeouts of its snackbars die with that test's
    // looper: a new one is put in its place, or no snackbar would show after the first.
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.get().findViewById<ViewPager2>(R.id.pager)!!.setCurrentItem(tab, false)
    ShadowLooper.idleMainLooper()
    return controller
}

fun tabView(activity: MainActivity, tab: Int): View =
    activity.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView()

/**
 * The keys of the kana keyboard in [view], row by row.
 */
fun keyRows(view: View): List<List<Button>> {
    val keyboard = view.findViewById<ViewGroup>(R.id.keybordLayout)!!
    return (0 until keyboard.childCount).map { r ->
        val row = keyboard.getChildAt(r) as ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) as Button }
    }
}

fun tapKey(view: View, text: String) = keyRows(view).flatten().first { it.text == text }.performClick()

fun snackbarText(activity: Activity): String? {
    ShadowLooper.idleMainLooper()
    return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}
