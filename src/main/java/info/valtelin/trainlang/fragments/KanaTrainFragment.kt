/*
 * Runs a kana drill for one category chosen by an integer argument: 1 (seion), 2 (dakuon) or 3
 * (yoon). onCreate reads the category. onCreateView then loads the kana list, sets up a banner ad,
 * and picks handwriting recognition or an on-screen key grid from preferences, with yoon always on
 * keys. Both input paths end in judgeInput, which checks the answer against promptKana, treats
 * listed homophones as equal, and either moves to a new prompt or records the miss. promptKana is
 * the state shared by the judge, the hint button and retry, and the ad view follows the fragment's
 * pause, resume and destroy.
 */
package info.valtelin.trainlang.fragments

import android.gesture.Gesture
import android.gesture.GestureLibrary
import android.gesture.GestureOverlayView
import android.gesture.GestureStore
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import info.valtelin.trainlang.command.InitGestureDataCommand
import info.valtelin.trainlang.databinding.FragmentRandomShuffleBinding
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.utils.AdHelper
import info.valtelin.trainlang.utils.DebugLog
import android.content.SharedPreferences

/**
 * Expects arguments built by Factory.newInstance; without an arguments bundle, requireArguments
 * throws in onCreate.
 */
class KanaTrainFragment : TrainBaseFragment() {

    private lateinit var mBinding: FragmentRandomShuffleBinding
    private lateinit var adView: AdView
    /**
     * Category from the "param1" argument, expected to be 1, 2 or 3; any other value makes
     * onCreateView throw IllegalStateException.
     */
    private var mode: Int = 0
    /**
     * True only when handwriting is enabled in preferences and the category isn't 3; it selects
     * the canvas or the key grid and is passed to the answer views.
     */
    private var gestureEnabled: Boolean = false
    private lateinit var characterArray: Array<String> // いま練習する文字のリスト
    /**
     * Initialized only in setupGestureMode, where gestureListener, its only user, is also
     * registered, so keyboard mode never touches it.
     */
    private lateinit var mLibrary: GestureLibrary // Androidジェスチャライブラリ
    /**
     * Five rows of ten keys handed to setKeyTable; empty strings are blank cells, which the key
     * callbacks ignore. Rows may be shuffled in place, and since each fragment builds its own
     * arrays, a shuffle lasts only for this instance.
     */
    private val seionGrid = arrayOf(arrayOf("わ", "ら", "や", "ま", "は", "な", "た", "さ", "か", "あ"), arrayOf("を", "り", "", "み", "ひ", "に", "ち", "し", "き", "い"), arrayOf("ん", "る", "ゆ", "む", "ふ", "ぬ", "つ", "す", "く", "う"), arrayOf("", "れ", "", "め", "へ", "ね", "て", "せ", "け", "え"), arrayOf("", "ろ", "よ", "も", "ほ", "の", "と", "そ", "こ", "お"))
    private val dakuonGrid = arrayOf(arrayOf("", "", "", "ぱ", "ば", "", "だ", "ざ", "が", ""), arrayOf("", "", "", "ぴ", "び", "", "ぢ", "じ", "ぎ", ""), arrayOf("", "", "", "ぷ", "ぶ", "", "づ", "ず", "ぐ", ""), arrayOf("", "", "", "ぺ", "べ", "", "で", "ぜ", "げ", ""), arrayOf("", "", "", "ぽ", "ぼ", "", "ど", "ぞ", "ご", ""))
    /**
     * Six rows: plain yoon first, then the voiced and half-voiced ones, with blanks where no key
     * exists.
     */
    private val yoonGrid = arrayOf(arrayOf("", "りゃ", "", "みゃ", "ひゃ", "にゃ", "ちゃ", "しゃ", "きゃ", ""), arrayOf("", "りゅ", "", "みゅ", "ひゅ", "にゅ", "ちゅ", "しゅ", "きゅ", ""), arrayOf("", "りょ", "", "みょ", "ひょ", "にょ", "ちょ", "しょ", "きょ", ""), arrayOf("", "", "", "ぴゃ", "びゃ", "", "ぢゃ", "じゃ", "ぎゃ", ""), arrayOf("", "", "", "ぴゅ", "びゅ", "", "ぢゅ", "じゅ", "ぎゅ", ""), arrayOf("", "", "", "ぴょ", "びょ", "", "ぢょ", "じょ", "ぎょ", ""))
    /**
     * Each group counts as one answer in judgeInput, which displays elements 0 and 1 joined by a
     * slash, so every group needs at least two entries.
     */
    private val oHomophones = arrayOf("お", "を")
    private val jiHomophones = arrayOf("じ", "ぢ")
    private val zuHomophones = arrayOf("ず", "づ")
    private val jaHomophones = arrayOf("じゃ", "ぢゃ")
    private val juHomophones = arrayOf("じゅ", "ぢゅ")
    private val joHomophones = arrayOf("じょ", "ぢょ")

    private var promptKana = "" // 出題中の仮名

    /**
     * Compared with a strict greater-than, so a top score of exactly 10.0 is rejected.
     */
    private val scoreThreshold = 10.0f // ジェスチャ判定スコアの合格基準

    private fun setupGestureMode() {
        mBinding.gestureCanvas.container.visibility = View.VISIBLE
        mBinding.keybordLayout.visibility = View.GONE

        // Androidジェスチャライブラリをセットアップ。
        mLibrary = InitGestureDataCommand(activity).gestureLibrary
        // Recognition ignores stroke order and the gesture's rotation, so a kana drawn in another
        // stroke order or slightly tilted can still match.
        mLibrary.sequenceType = GestureStore.SEQUENCE_INVARIANT
        mLibrary.orientationStyle = GestureStore.ORIENTATION_INVARIANT
        // load() returning false means there are no stored gestures to match against, so the error
        // toast is shown.
        if (mLibrary.load().not()) {
            Toast.makeText(requireContext(), R.string.error_unexpected_error, Toast.LENGTH_SHORT).show()
            DebugLog.error("ライブラリを開けません")
            requireActivity().finish() // Activityそのものを終了させる。
        }
        // Input shorter than 50 pixels of total stroke length isn't taken as a gesture; the
        // squareness and angle thresholds of zero let a long enough stroke count whatever its
        // shape, including straight lines.
        mBinding.gestureCanvas.gestureOverlayView.gestureStrokeWidth = 24f
        mBinding.gestureCanvas.gestureOverlayView.gestureStrokeLengthThreshold = 50.0f
        mBinding.gestureCanvas.gestureOverlayView.gestureStrokeSquarenessTreshold = 0.0f
        mBinding.gestureCanvas.gestureOverlayView.gestureStrokeAngleThreshold = 0.0f

        // ジェスチャ書き終わった時のイベント。
        mBinding.gestureCanvas.gestureOverlayView.addOnGesturePerformedListener(gestureListener)

        // Stroke-order help is hidden in this fragment.
        mBinding.gestureCanvas.strokeOrderButton.visibility = View.GONE

        mBinding.gestureCanvas.clearButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mBinding.gestureCanvas.paintView.clear()
            }
        })

        // PaintViewに出題中の仮名を表示する。
        mBinding.gestureCanvas.drawTextButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Toggles the hint: an empty drawText shows the current prompt in the paint view,
                // otherwise it is cleared. promptKana is read at click time, so the hint follows
                // whatever prompt is current.
                if (TextUtils.isEmpty(mBinding.gestureCanvas.paintView.drawText)) {
                    mBinding.gestureCanvas.paintView.drawText = promptKana
                    mBinding.showGestureHint()
                } else {
                    mBinding.gestureCanvas.paintView.drawText = ""
                }
            }
        })
    }

    private fun setupKeyboardMode() {
        // Each category's shuffle preference defaults to off, which leaves the grid in its
        // declared order.
        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
        mBinding.gestureCanvas.container.visibility = View.GONE
        mBinding.keybordLayout.visibility = View.VISIBLE

        when (mode) {
            1 -> { // 清音
                if (sp.getBoolean(getString(R.string.button_keybord_switch_seion_preference_key), false)) {
                    for (row in seionGrid) {
                        row.shuffle()
                    }
                }
                // The callback receives the pressed key's string; only the o/wo pair is
                // interchangeable here.
                mBinding.keybordLayout.setKeyTable(seionGrid) { key: String ->
                    if (TextUtils.isEmpty(key).not()) { // ボタンなのでここでisEmpty確認
                        judgeInput(key, arrayOf(oHomophones))
                    }
                }
            }
            2 -> { // 濁音
                if (sp.getBoolean(getString(R.string.button_keybord_switch_dakuon_preference_key), false)) {
                    for (row in dakuonGrid) {
                        row.shuffle()
                    }
                }
                mBinding.keybordLayout.setKeyTable(dakuonGrid) { key: String ->
                    if (TextUtils.isEmpty(key).not()) {
                        judgeInput(key, arrayOf(jiHomophones, zuHomophones))
                    }
                }
            }
            3 -> { // 拗音
                // The notice appears when handwriting is the chosen input, because yoon ignores
                // it. Tapping OK stores the flag so it isn't shown again; if the snackbar just
                // times out, the flag stays unset and the notice returns next time.
                if (sp.getBoolean(getString(R.string.input_type_switch_preference_key), true)
                        && sp.getBoolean("PREF_CANNOT_USE_CANVAS4YOON_KEY", false).not()) {
                    Snackbar.make(mBinding.coordinatorLayout, getString(R.string.snack_unable_use_handwriting_on_this_category),
                            Snackbar.LENGTH_LONG)
                            .setAction(android.R.string.ok) {
                                sp.edit().putBoolean("PREF_CANNOT_USE_CANVAS4YOON_KEY", true).apply()
                            }
                            .setActionTextColor(Color.WHITE)
                            .show()
                }
                if (sp.getBoolean(getString(R.string.button_keybord_switch_yoon_preference_key), false)) {
                    for (row in yoonGrid) {
                        row.shuffle()
                    }
                }
                // Only the ja/ju/jo pairs are interchangeable for yoon.
                mBinding.keybordLayout.setKeyTable(yoonGrid) { key: String ->
                    if (TextUtils.isEmpty(key).not()) {
                        judgeInput(key, arrayOf(jaHomophones, juHomophones, joHomophones))
                    }
                }
            }
        }
    }

    /**
     * ユーザの入力が出題中の文字と一致するかを確認し、結果を表示する。
     */
    private fun judgeInput(input: String, table: Array<Array<String>>) {
        //対象となる文字のカテゴリから特定の文字の同音異字列を探す。
        for (row in table) {
            // A group matches only when it holds both the prompt and the input. Example: with
            // prompt を and input お, oHomophones holds both, so the answer is correct and お/を is
            // shown. Prompt お with input を passes the same way.
            if (row.contains(promptKana)) {
                if (row.contains(input)) {
                    //同音異字列に入力された文字が存在するかを調べる。
                    mBinding.showCorrectAnswer(row[0] + "/" + row[1], gestureEnabled)
                    // The next prompt must be stored in promptKana before updateKanaView, which
                    // redraws from it.
                    promptKana = mBinding.pickNextKana(characterArray)
                    mBinding.updateKanaView()
                    return
                }
            }
        }
        // 同音異字列になかった時に単に入力された文字と出題された文字が一致するかを調べる。
        if (promptKana == input) {
            // Reached only when no homophone group held both strings, e.g. prompt か and input か;
            // the input itself is shown, then a new prompt is drawn.
            mBinding.showCorrectAnswer(input, gestureEnabled)
            promptKana = mBinding.pickNextKana(characterArray)
            mBinding.updateKanaView()
        } else {
            // Example: prompt じ with input ぎ ends here, since jiHomophones lacks ぎ and the strings
            // differ.
            mBinding.showWrongAnswer(input, gestureEnabled)
            // The prompt, not the input, is recorded. promptKana is left unchanged, so the same
            // kana stays on screen to be tried again.
            saveFailedChar("failed_char.txt", promptKana) // 失敗した答えとして現在の出題を記録。
            mBinding.updateKanaView()
        }
    }

    // ユーザが次の問題に進んだ/もう一度答えを書き直しに進んだ時の処理
    private val nextClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            nextQuestion()
        }
    }
    private val clearClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            clearInput()
        }
    }
    private val retryClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Passes the current prompt, so the retry works on the kana still being asked.
            mBinding.retryAnswer(promptKana)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be read before onCreateView, which uses mode to choose the kana list and input
        // method.
        mode = requireArguments().getInt("param1")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        mBinding = FragmentRandomShuffleBinding.inflate(inflater, container, false)
        // Lets data-bound expressions in the layout follow this fragment's lifecycle.
        mBinding.lifecycleOwner = this

        // 広告のセットアップ。
        AdHelper.setup(requireContext())
        val adRequest = AdHelper.createRequest(requireContext())
        val adSize = AdHelper.getAdSize(requireActivity(), requireContext())
        // A view made again replaces the ad, so the one it had is destroyed first.
        if (::adView.isInitialized) adView.destroy()
        // Built in code and added to adContainer, using the computed size and the banner unit ID
        // from resources.
        adView = AdView(requireContext())
        adView.adSize = adSize
        adView.adUnitId = getString(R.string.admob_unitid_banner_on_shuffle)
        adView.visibility = View.VISIBLE
        adView.loadAd(adRequest)
        mBinding.adContainer.addView(adView)

        // 練習する文字のセットをセットアップ。
        when (mode) {
            // The string-array resource for the mode becomes the pool that pickNextKana draws
            // prompts from.
            1 -> characterArray = resources.getStringArray(R.array.kana_seion)
            2 -> characterArray = resources.getStringArray(R.array.kana_dakuon)
            3 -> characterArray = resources.getStringArray(R.array.kana_yoon)
            else -> {
                DebugLog.error("指定されたタブの位置が不正です: $mode")
                throw IllegalStateException()
            }
        }

        // キー入力・キャンバス入力の切り替え。
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Handwriting is the default when the preference has never been set.
        gestureEnabled = preferences.getBoolean(getString(R.string.input_type_switch_preference_key), true)
        if (mode == 3) { // yoonだけ強制的にキー入力。
            gestureEnabled = false
        }
        if (gestureEnabled) {
            setupGestureMode()
        } else {
            setupKeyboardMode()
            // The keyboard notice is shown only in key mode, once per category until acknowledged.
            showAttentionHint(preferences)
        }

        // The first prompt is picked after the input setup, so the judge and the hint button have
        // a prompt from the first interaction.
        promptKana = mBinding.pickNextKana(characterArray)
        mBinding.updateKanaView()
        mBinding.shuffleButton.setOnClickListener(object : View.OnClickListener { // 出題を変える。
            override fun onClick(v: View?) {
                // Skips to a new prompt without judging or recording anything.
                promptKana = mBinding.pickNextKana(characterArray)
                mBinding.updateKanaView()
            }
        })
        mBinding.nextButton.setOnClickListener(nextClickListener)
        mBinding.clearButton.setOnClickListener(clearClickListener)
        mBinding.retryButton.setOnClickListener(retryClickListener)

        return mBinding.root
    }

    // ジェスチャ入力の場合。
    private val gestureListener = object : GestureOverlayView.OnGesturePerformedListener {
        override fun onGesturePerformed(overlay: GestureOverlayView?, gesture: Gesture?) {
            // recognize returns predictions sorted by descending score, so index 0 is the best
            // match; its name is judged as the input kana.
            val predictions = mLibrary.recognize(gesture)

            // We want at least one prediction
            if (predictions.size > 0) {
                for (prediction in predictions) { // ログ出力用。
                    DebugLog.log(prediction.name + ":" + prediction.score)
                }
                val prediction = predictions[0]
                // We want at least some confidence in the result
                // スコアの検証
                if (prediction.score > scoreThreshold) { // 10.0より大きい判定スコアは有効とする。
                    // There is no branch for 3, because yoon is forced to key input and never
                    // registers this listener.
                    when (mode) { // キーボード入力の場合と同じように判定する。
                        1 -> judgeInput(prediction.name, arrayOf(oHomophones))
                        2 -> judgeInput(prediction.name, arrayOf(jiHomophones, zuHomophones))
                    }
                } else {
                    // A score at or below the threshold rejects the drawing, and the prompt stays
                    // as it was.
                    if (gestureEnabled) {
                        Snackbar.make(mBinding.root, R.string.gesture_failed, Snackbar.LENGTH_SHORT).show()
                    } else {
                        Snackbar.make(mBinding.coordinatorLayout, R.string.gesture_failed,
                                Snackbar.LENGTH_SHORT).show()
                    }
                }
            } else {
                // An empty prediction list means nothing in the library matched the drawing.
                if (gestureEnabled) {
                    Snackbar.make(mBinding.root, R.string.gesture_unmatched, Snackbar.LENGTH_SHORT).show()
                } else {
                    Snackbar.make(mBinding.coordinatorLayout, R.string.gesture_unmatched,
                            Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showAttentionHint(sp: SharedPreferences) {
        // Stays empty for any mode outside 1 to 3, but onCreateView throws before calling this for
        // such modes.
        var isShowedPrefKey = ""
        var categoryName = ""
        when (mode) {
            1 -> {
                isShowedPrefKey = getString(R.string.is_showed_attention_keyboard_seion_preference_key)
                categoryName = getString(R.string.is_showed_attention_keyboard_seion_preference_name)
            }
            2 -> {
                isShowedPrefKey = getString(R.string.is_showed_attention_keyboard_dakuon_preference_key)
                categoryName = getString(R.string.is_showed_attention_keyboard_dakuon_preference_name)
            }
            3 -> {
                isShowedPrefKey = getString(R.string.is_showed_attention_keyboard_yoon_preference_key)
                categoryName = getString(R.string.is_showed_attention_keyboard_yoon_preference_name)
            }
        }
        // String.format puts the category name into the keyboard_type message. It is shown until
        // the user taps OK, which stores true under the category's key; a snackbar that times out
        // leaves the key unset.
        if (sp.getBoolean(isShowedPrefKey, false).not()) {
            Snackbar.make(mBinding.coordinatorLayout, String.format(getString(R.string.keyboard_type), categoryName),
                    Snackbar.LENGTH_SHORT)
                    .setAction(getString(android.R.string.ok)) {
                        sp.edit().putBoolean(isShowedPrefKey, true).apply()
                    }
                    .show()
        }
    }

    /* ************************************************ */
    /*                 Admobの設定。                     */
    /* ************************************************ */
    override fun onDestroy() {
        // adView is set in onCreateView, so these callbacks assume the view was created; destroy
        // runs before super.
        adView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing before super and resuming after super brackets the period when the fragment is
        // inactive.
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    companion object Factory {
        /**
         * position becomes mode through the "param1" argument, so it must be 1, 2 or 3.
         */
        fun newInstance(position: Int): KanaTrainFragment {
            val fragment = KanaTrainFragment()
            val bundle = Bundle()
            bundle.putInt("param1", position)
            fragment.arguments = bundle
            return fragment
        }
    }
}
