/*
 * Hosts the app's four screens in a pager that only the tabs can move, and opens the settings
 * screen from the options menu. onCreate sets the adapter, which makes the pronunciation screen at
 * position 0 and a kana-training screen at positions 1 to 3 with the position passed on. A
 * TabLayoutMediator then labels each tab from the tab_titles array by index.
 */
package info.valtelin.trainlang

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import info.valtelin.trainlang.fragments.KanaTrainFragment
import info.valtelin.trainlang.fragments.PronunciationFragment
import info.valtelin.trainlang.hiragana.R

/**
 * タブで画面を切り替える。0 は発音、1〜3 は清音・濁音・拗音の練習。
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pager = findViewById<ViewPager2>(R.id.pager)
        // Tabs switch the screens: a swipe would take the strokes drawn on the canvas.
        pager.isUserInputEnabled = false
        pager.adapter = object : FragmentStateAdapter(this) {
            // The mediator reads titles[position] for each of these four pages, so tab_titles
            // needs at least four entries.
            override fun getItemCount() = 4

            override fun createFragment(position: Int): Fragment =
                if (position == 0) PronunciationFragment.newInstance(PronunciationFragment.KeySet.SEION)
                else KanaTrainFragment.newInstance(position)
        }
        val titles = resources.getStringArray(R.array.tab_titles)
        TabLayoutMediator(findViewById(R.id.tabs), pager) { tab, position -> tab.text = titles[position] }.attach()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A single item with no id: onOptionsItemSelected never checks which item was picked, so
        // any selection opens settings.
        menu.add(R.string.settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, SettingsActivity::class.java))
        return true
    }
}
