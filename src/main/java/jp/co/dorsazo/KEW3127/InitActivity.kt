/*
 * Splash screen that shows the logo full screen and fades it in over three seconds. When the fade
 * ends it starts KEWSmart3127Activity and finishes itself, so the splash is not left on the back
 * stack.
 */
package jp.co.dorsazo.KEW3127

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

public class    InitActivity: AppCompatActivity(), android.view.animation.Animation.AnimationListener{

    private var animationSet: android.view.animation.AnimationSet? = null

    override fun onCreate(b: Bundle?){
        super.onCreate(b)
        setContentView(R.layout.init)
        applyFullscreen(false, false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
        val img= findViewById<ImageView>(R.id.imageView1)
        img.setImageResource(R.drawable.logo)

        // Each animation in the set keeps its own interpolator. Fill-after holds the logo at full
        // opacity once the fade ends, and the listener is this activity, whose onAnimationEnd
        // opens the next screen.
        animationSet= android.view.animation.AnimationSet(false)
        animationSet!!.setFillAfter(true)
        animationSet!!.setFillEnabled(true)
        animationSet!!.setAnimationListener(this)
        startFadeIn()
        img.setAnimation(animationSet)
    }

    /**
     * Hides the system bars with the deprecated UI-visibility flag before API 30 and with
     * WindowInsetsController from API 30 on. When showTitle is false the action bar is hidden;
     * when true it shows only its custom view.
     */
    protected fun applyFullscreen(clearState: Boolean, showTitle: Boolean){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            @Suppress("DEPRECATION")
            getWindow().decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        } else {
            getWindow().decorView.getWindowInsetsController()?.hide(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        }

        val bar= supportActionBar
        if(showTitle){
            bar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        } else {
            bar?.hide()
        }
    }

    override fun onAnimationStart(animation: android.view.animation.Animation){
    }

    override fun onAnimationEnd(animation: android.view.animation.Animation){
        val intent = Intent(this, KEWSmart3127Activity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onAnimationRepeat(animation: android.view.animation.Animation){
    }

    /**
     * Must run before the set is attached to the image, so that the fade is part of the set.
     */
    private fun startFadeIn(){
        val fade= android.view.animation.AlphaAnimation(0.0f, 1.0f)
        fade.setDuration(3000)
        animationSet!!.addAnimation(fade)
    }
}
