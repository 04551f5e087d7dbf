/*
 * Shows a practice screen where the learner builds hiragana text with an on-screen kana keyboard
 * or the system keyboard, and then hears it read aloud. The fragment is created through
 * newInstance, whose argument sets the starting key table. onCreateView sets up a banner ad and
 * restores saved text. Unless preferences choose the system keyboard, it also fills the kana
 * keyboard through showKeyTable. Each key press goes to handleKey, which edits the text field,
 * moves the cursor, or swaps the table and updates the keySet field. onResume reads speech rate
 * and pitch from preferences, and the speak button passes them with the trimmed text to
 * SpeechManager.
 */
package info.valtelin.trainlang.fragments

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdView
import info.valtelin.trainlang.databinding.FragmentPronunciationBinding
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.utils.AdHelper
import info.valtelin.trainlang.utils.DebugLog
import info.valtelin.trainlang.utils.SpeechManager

/**
 * 50音表を利用したプレイ用画面を表す Fragment です。
 */
class PronunciationFragment : Fragment() {

    /**
     * 五十音表の種類を表します。
     */
    enum class KeySet {
        /**
         * 清音の五十音表を表します。
         */
        SEION,

        /**
         * 濁音の五十音表を表します。
         */
        DAKUON,

        /**
         * 拗音の五十音表を表します。
         */
        YOON
    }

    companion object {

        /**
         * [PronunciationFragment] のインスタンスを作成します。
         *
         * @return [PronunciationFragment] のインスタンス
         */
        fun newInstance(keySet: KeySet): PronunciationFragment {
            val fragment = PronunciationFragment()
            val args = Bundle()
            // This argument key must match the one onCreate reads back, because onCreate fails
            // when the argument is absent.
            args.putSerializable("ketSetType", keySet)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the key table now shown: onCreate sets it from the arguments and the switch keys in
     * handleKey change it. It is not put into the saved state, so a recreated fragment starts
     * again from the key set given to newInstance.
     */
    private lateinit var keySet: KeySet
    private lateinit var mBinding: FragmentPronunciationBinding
    /**
     * A new AdView is made in each onCreateView, and the lifecycle methods below pause, resume and
     * destroy it.
     */
    private lateinit var adView: AdView
    /**
     * Each row has ten keys. Row 0 holds the control keys and keeps its order, and the click
     * handler in showKeyTable ignores the empty strings, which are blank keys.
     */
    private val seionKeys = arrayOf(
        arrayOf("CLR", "清", "濁", "拗", "", "", "", "", "", "BS"),
        arrayOf("わ", "ら", "や", "ま", "は", "な", "た","さ", "か", "あ"),
        arrayOf("を", "り", "", "み", "ひ", "に", "ち", "し", "き", "い"),
        arrayOf("ん", "る", "ゆ", "む", "ふ", "ぬ", "つ", "す","く", "う"),
        arrayOf("っ", "れ", "", "め", "へ", "ね", "て", "せ","け", "え"),
        arrayOf("ー", "ろ", "よ", "も", "ほ", "の", "と", "そ","こ", "お")
    )
    private val dakuonKeys = arrayOf(
        arrayOf("CLR", "清", "濁", "拗", "", "", "", "", "", "BS"),
        arrayOf("", "", "", "ぱ", "ば", "", "だ", "ざ", "が", ""),
        arrayOf("", "", "", "ぴ", "び", "", "ぢ", "じ", "ぎ", ""),
        arrayOf("", "", "", "ぷ", "ぶ", "", "づ", "ず","ぐ", ""),
        arrayOf("っ", "", "", "ぺ", "べ", "", "で", "ぜ","げ", ""),
        arrayOf("ー", "", "", "ぽ", "ぼ", "", "ど", "ぞ","ご", "")
    )
    /**
     * Holds six kana rows where the other tables hold five; rows 4 to 6 carry the voiced and
     * p-sound yoon.
     */
    private val yoonKeys = arrayOf(
        arrayOf("CLR", "清", "濁", "拗", "", "", "", "", "", "BS"),
        arrayOf("", "りゃ", "", "みゃ", "ひゃ", "にゃ", "ちゃ", "しゃ", "きゃ", ""),
        arrayOf("", "りゅ", "", "みゅ", "ひゅ", "にゅ", "ちゅ", "しゅ", "きゅ", ""),
        arrayOf("", "りょ", "", "みょ", "ひょ", "にょ", "ちょ", "しょ", "きょ", ""),
        arrayOf("", "", "", "ぴゃ", "びゃ", "", "ぢゃ", "じゃ", "ぎゃ", ""),
        arrayOf("っ", "", "", "ぴゅ", "びゅ", "", "ぢゅ", "じゅ", "ぎゅ", ""),
        arrayOf("ー", "", "", "ぴょ", "びょ", "", "ぢょ", "じょ", "ぎょ", "")
    )
    /**
     * These keys insert a single character even while the yoon table is shown, so handleKey
     * advances the cursor by one for them instead of two.
     */
    private val sokuon = arrayOf("っ")
    private val chouon = arrayOf("ー")
    /**
     * Both stay at 1 until onResume converts the stored preference values.
     */
    private var speechRate = 1f
    private var speechPitch = 1f

    /**
     * 指定した五十音表をキーボードレイアウトに表示します。
     * @param reverseRows 各行のキー並びを反転するかどうか
     * @param keys 五十音表
     */
    private fun showKeyTable(reverseRows: Boolean, keys: Array<Array<String>>) {

        // 元の表を書き換えないよう、反転する場合は複製を使う
        val table = if (reverseRows) Array(keys.size) { keys[it].copyOf() } else keys
        if (reverseRows) {
            // キーボード配置を再配置する為、
            // keys の二次元構造配列の逆順序化処理を実行する。
            // 1次元を練習配置順序とし、 2次元(上から)を 逆順序化 する。
            for (i in table.indices) {
                // Row 0 holds CLR, the three table switches and BS, and is skipped. Every kana row
                // is mirrored, so seion row 1 reads あ, か, さ … わ from left to right. Reversing the
                // copies means the stored tables never flip, so a table shown twice looks the
                // same.
                if (i == 0) {
                    continue
                }
                table[i].reverse()
            }
        }
        mBinding.keybordLayout.setKeyTable(
            table
        ) { key: String ->
            if (TextUtils.isEmpty(
                    key
                )
            ) {
                // Blank placeholder keys do nothing when pressed.
                return@setKeyTable
            }
            handleKey(key)
        }
    }

    /**
     * 押下されたキーに応じてテキストフィールドを編集、またはキーボード表示を切り替えます。
     *
     * @param key 押下されたキーの文字列
     */
    private fun handleKey(key: String) {
        // start is a var because the insert branch later reuses it to place the cursor after the
        // new text; with no selection start equals end.
        var start = mBinding.editTextPlay.selectionStart
        val end = mBinding.editTextPlay.selectionEnd

        if ("CLR" == key) {
            // クリアキーが押下された場合
            mBinding.editTextPlay.text.clear()
            mBinding.editTextPlay.setSelection(0)

            // キーの表示切替処理はせず終了
            return
        } else if ("BS" == key) {
            // バックスペースキーが押下された場合
            if (start == end && start > 0) {
                // With no selection, the character before the cursor is removed, so a
                // two-character yoon takes two presses. At position 0, or with a selection, the
                // else branch deletes start to end, which removes nothing at 0.
                mBinding.editTextPlay.setText(mBinding.editTextPlay.text.delete(start - 1, end))
                mBinding.editTextPlay.setSelection(start - 1)
            } else {
                mBinding.editTextPlay.setText(mBinding.editTextPlay.text.delete(start, end))
                mBinding.editTextPlay.setSelection(start)
            }

            // キーの表示切替処理はせず終了
            return
        } else if ("清" == key) {
            // 清音キーが押下された場合
            if (keySet != KeySet.SEION) {
                // All three switch keys read this same reverse-order preference key, which
                // onCreateView also uses, so every table follows one setting.
                val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
                val reverseRows = sp.getBoolean(
                    getString(
                        R.string.pronunciation_button_keybord_switch_seion_preference_key
                    ), false
                )
                showKeyTable(
                    reverseRows,
                    seionKeys
                )
                // keySet is updated only after the new table is shown, and it also decides how far
                // later kana keys move the cursor.
                keySet = KeySet.SEION
            }
            return
        } else if ("濁" == key) {
            // 濁音キーが押下された場合
            if (keySet != KeySet.DAKUON) {
                val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
                val reverseRows = sp.getBoolean(
                    getString(
                        R.string.pronunciation_button_keybord_switch_seion_preference_key
                    ), false
                )
                showKeyTable(
                    reverseRows,
                    dakuonKeys
                )
                keySet = KeySet.DAKUON
            }
            return
        } else if ("拗" == key) {
            // 拗音キーが押下された場合
            if (keySet != KeySet.YOON) {
                val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
                val reverseRows = sp.getBoolean(
                    getString(
                        R.string.pronunciation_button_keybord_switch_seion_preference_key
                    ), false
                )
                showKeyTable(
                    reverseRows,
                    yoonKeys
                )
                keySet = KeySet.YOON
            }
            return
        }
        // その他のキーが押下された場合

        if (start == end) {
            // 選択範囲が無い（カーソル位置のみ） → 挿入
            mBinding.editTextPlay.setText(mBinding.editTextPlay.text.insert(start, key))
        } else {
            // 選択範囲が有る場合 → 既存文字列は置き換え
            mBinding.editTextPlay.setText(
                mBinding.editTextPlay.text.replace(
                    start,
                    end,
                    key
                )
            )
        }
        // The advance matches the length of the inserted key. For example, きゃ inserted at 3 leaves
        // the cursor at 5, while っ or ー at 3 leaves it at 4. Seion and dakuon keys are all one
        // character, so they always advance by one.
        start = if (keySet == KeySet.YOON) {
            // 拗音キーを意図した場合のみ
            if (sokuon.contains(key) || chouon.contains(key)) {
                // 促音・長音 の場合は既存カーソル位置＋1
                start + 1
            } else {
                // 上記以外の場合は拗音２文字分移動
                start + 2
            }
        } else {
            // 既存カーソル位置＋1
            start + 1
        }
        mBinding.editTextPlay.setSelection(start)
    }

    /**
     * requireArguments and the cast throw when the fragment was not made through newInstance, so
     * it must be created there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ファクトリーメソッドから引き渡されたパラメータを元にBundle情報を復旧
        keySet = requireArguments().getSerializable("ketSetType") as KeySet
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The binding is inflated with no parent, and its root is returned as the fragment's view.
        val activity = requireActivity()

        // データバインディングパターンの利用
        mBinding =
            FragmentPronunciationBinding.inflate(activity.layoutInflater, null, false)

        // AdMob
        AdHelper.setup(requireContext())
        val request = AdHelper.createRequest(requireContext())
        val adSize = AdHelper.getAdSize(
            requireActivity(), requireContext()
        )
        // Fragment には広告を配置しないので別途、AdViewを生成
        // A view made again replaces the ad, so the one it had is destroyed first.
        if (::adView.isInitialized) adView.destroy()
        adView = AdView(requireContext())
        adView.adSize = adSize
        adView.adUnitId = getString(R.string.admob_unitid_banner_on_pronunciation)
        adView.visibility = View.VISIBLE
        adView.loadAd(request)
        mBinding.adContainer.addView(adView)

        // キーボード入力内容保持（画面回転対応）
        val text = mBinding.editTextPlay.text
        // The saved string is appended to the text of the newly inflated field. With no saved
        // state, an empty string is appended and the field is left as inflated.
        text.append(
            savedInstanceState?.getString("mBinding.editTextPlay.text")
                ?: ""
        )

        // 音声ボタン
        mBinding.speakButton.setOnClickListener {
            // 文字列の前後の余分なスペースを除去
            val trim = mBinding.editTextPlay.text.trim()
            // Trimming drops the surrounding spaces before speaking, and the rate and pitch are
            // the values last set in onResume.
            SpeechManager.getInstance(requireContext()).speak(trim.toString(),
                speechRate,
                speechPitch
            )
        }

        // 入力モードの切り替え処理
        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // When this preference is on, the system keyboard is used and the kana keyboard is hidden.
        // Otherwise TYPE_NULL stops the system keyboard from opening, so input comes only from the
        // kana keys.
        if (sp.getBoolean(
                getString(
                    R.string.pronunciation_input_type_switch_preference_key
                ),
                false
            )
        ) {
            mBinding.keybordLayout.visibility = View.GONE
            mBinding.editTextPlay.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            mBinding.keybordLayout.visibility = View.VISIBLE
            mBinding.editTextPlay.inputType = InputType.TYPE_NULL
            val reverseRows = sp.getBoolean(
                getString(
                    R.string.pronunciation_button_keybord_switch_seion_preference_key
                ), false
            )
            // The table of the current key set is shown, so the keys match keySet when the view is
            // made again.
            showKeyTable(
                reverseRows,
                when (keySet) {
                    KeySet.SEION -> seionKeys
                    KeySet.DAKUON -> dakuonKeys
                    KeySet.YOON -> yoonKeys
                }
            )
        }
        return mBinding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ad and the speech manager are both released when the fragment is destroyed.
        adView.destroy()
        SpeechManager.getInstance(requireContext()).shutdown()
    }

    override fun onPause() {
        // The ad is paused before the superclass call here, and onResume resumes it after the
        // superclass call.
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
        SpeechManager.getInstance(requireContext())
        val rate = sp.getInt(
            getString(R.string.pronunciation_sound_seek_rate_preference_key),
            5
        )
        val pitch = sp.getInt(
            getString(R.string.pronunciation_sound_seek_pitch_preference_key),
            5
        )
        // Each value equals 0.5 + 0.1 × the stored value. The default 5 gives 1.0, 0 gives 0.5 and
        // 10 gives 1.5. Because both are read on every resume, changed settings apply when the
        // screen returns.
        speechRate = (rate + 1) * 0.5f - rate * 0.4f
        speechPitch = (pitch + 1) * 0.5f - pitch * 0.4f
        DebugLog.log("speechRate: $speechRate, speechPitch: $speechPitch")
    }

    /**
     * This key must match the one read back in onCreateView; only the text is saved, not keySet.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // キーボード入力内容保持（画面回転対応）
        outState.putString(
            "mBinding.editTextPlay.text",
            mBinding.editTextPlay.text.toString()
        )
        super.onSaveInstanceState(outState)
    }
}
