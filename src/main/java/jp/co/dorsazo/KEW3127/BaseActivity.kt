/*
 * Serves as the shared base for full-screen activities. onCreate inflates the main layout,
 * installs the header toolbar, keeps the screen on, makes back finish the activity and wires
 * location updates to the two abstract hooks. Position updates go to onLocationChanged and status
 * updates go to onLoadingChanged, both from onCreate onward, so subclasses must be ready for them
 * once super.onCreate returns. One snackbar built in onCreate is reused by both show methods, so
 * they may only be called after onCreate. Coroutines launched with this activity as their scope
 * run in a main-thread scope that onDestroy cancels.
 */
package jp.co.dorsazo.KEW3127

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import jp.co.dorsazo.KEW3127.location.Check
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import java.util.Locale

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {

    companion object {
        /**
         * These are companion fields, so they are shared by every instance. Each onCreate
         * overwrites them with the latest decor view size once it is laid out.
         */
        private var sectionWidth: Int = 0
        private var screenHeight: Int = 0
        private var rowHeight: Int = 0
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = MainScope()
    protected lateinit var snackbar: Snackbar
    protected lateinit var location: Check

    protected abstract fun onLoadingChanged(loading: Boolean)
    protected abstract fun onLocationChanged(latitude: Double, longitude: Double)

    /**
     * Before R the deprecated system UI flag hides the status bar; from R on the insets controller
     * does, and if it is null nothing is hidden. With customActionBar the display options are
     * replaced by DISPLAY_SHOW_CUSTOM alone, so title and home are dropped; otherwise the action
     * bar is hidden.
     */
    protected fun hideStatusBar(hasActionBar: Boolean, customActionBar: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        else
            window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars())
        val actionBar = supportActionBar
        if (customActionBar)
            actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        else
            actionBar?.hide()
    }

    protected fun loadAnimations() {
        AnimationUtils.loadAnimation(this, R.anim.right_in)
        AnimationUtils.loadAnimation(this, R.anim.left_in)
        AnimationUtils.loadAnimation(this, R.anim.right_out)
        AnimationUtils.loadAnimation(this, R.anim.left_out)
        AnimationUtils.loadAnimation(this, R.anim.top_in)
        AnimationUtils.loadAnimation(this, R.anim.bottom_in)
        AnimationUtils.loadAnimation(this, R.anim.top_out)
        AnimationUtils.loadAnimation(this, R.anim.bottom_out)
    }

    @SuppressLint("ClickableViewAccessibility", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main)

        hideStatusBar(false, false)
        val toolbar = findViewById<Toolbar>(R.id.header)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Back always finishes this activity rather than running any other back handling.
        onBackPressedDispatcher.addCallback {
            finish()
        }

        // The OK text is only a starting value: the show methods set text and action before
        // showing.
        snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            android.R.string.ok, Snackbar.LENGTH_SHORT
        )
        snackbar.view.setBackgroundColor(getColorCompat(R.color.KewBlue))

        location = Check(this)
        // Position values are observed with this activity as owner, so updates follow its
        // lifecycle.
        location.getLocationTracker().position.observe(this) {
            onLocationChanged(it.latitude, it.longitude)
        }
        // Collection runs in lifecycleScope, which is separate from the MainScope above and stops
        // on its own when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            location.getLocationTracker().status.collect {
                onLoadingChanged(it.loading)
            }
        }

        // The size is read once the decor view is laid out; before that it is zero.
        window.decorView.doOnLayout { it.apply {
            // E.g. a 1080 by 2340 decor view gives sectionWidth 360, screenHeight 2340 and
            // rowHeight 195, using integer division.
            sectionWidth = width / 3
            screenHeight = height
            rowHeight = screenHeight / 12
        } }

        // 言語設定
        if ((Locale.getDefault() != Locale.JAPAN) && (Locale.getDefault() != Locale.JAPANESE))
            // E.g. a default of ko_KR becomes English, while ja_JP or plain ja is kept; this
            // changes the process-wide default used by later formatting.
            Locale.setDefault(Locale.ENGLISH)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels the MainScope job, ending every coroutine started through this activity's
        // coroutineContext.
        cancel()
    }

    /**
     * A null text or action keeps whatever the shared snackbar already has, including an earlier
     * action. If it is already visible it is updated in place instead of shown again.
     */
    fun showSnackbarRes(
        textRes: Int?,
        actionRes: Int?,
        iClick: View.OnClickListener
    ) {
        textRes?.let { snackbar.setText(it) }
        actionRes?.let { snackbar.setAction(it, iClick) }
        if (!snackbar.isShown)
            snackbar.show()
    }

    fun showSnackbarText(
        text: String?,
        action: String?,
        iClick: View.OnClickListener
    ) {
        text?.let { snackbar.setText(it) }
        action?.let { snackbar.setAction(it, iClick) }
        if (!snackbar.isShown)
            snackbar.show()
    }

    @Suppress("DEPRECATION")
    protected fun getColorCompat(colorRes: Int): Int {
        // From M on, the color is resolved against the current theme; older versions use the
        // theme-less call.
        return if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
            resources.getColor(colorRes, theme)
        else
            resources.getColor(colorRes)
    }

}
