/*
 * Builds the settings screen from the preferences XML; rootKey lets a nested screen of that same
 * resource be shown.
 */
package info.valtelin.trainlang.fragments

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import info.valtelin.trainlang.hiragana.R

/**
 * 画面が読む設定（res/xml/preferences.xml）。
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }
}
