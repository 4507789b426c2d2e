/*
 * Checks that after f_2.a(view, activity), reading the view's tag under key a_2.a returns that
 * same activity instance.
 */
package j0

import android.view.View
import androidx.activity.ComponentActivity
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewTreeOwnerTest {
    @Test
    fun putsTheSavedStateOwnerOnTheView() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = View(activity)
        f_2.a(view, activity)
        assertSame(activity, view.getTag(a_2.a))
    }
}
