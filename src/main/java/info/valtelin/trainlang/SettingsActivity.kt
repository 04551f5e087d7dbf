/*
 * Shows the preference screen as the whole content of the activity.
 */
package info.valtelin.trainlang

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import info.valtelin.trainlang.fragments.SettingsFragment

/**
 * 設定画面。
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager puts back the fragment it
        // saved.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }
}
