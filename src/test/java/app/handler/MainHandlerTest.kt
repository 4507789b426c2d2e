/*
 * Checks that MainHandler's shared handler runs dispatched blocks on the main looper thread. It
 * also checks that createHandler with true makes handlers whose messages are asynchronous.
 */
package app.handler

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {
    @Test
    fun dispatchesAsyncMessagesOnTheMainThread() {
        var ranOn: Thread? = null
        MainHandler.handler!!.dispatch(EmptyCoroutineContext, Runnable { ranOn = Thread.currentThread() })
        // dispatch only queues the block, and idling the main looper runs it before the thread
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, ranOn)

        val message = Message.obtain(MainHandler.createHandler(Looper.getMainLooper(), true)) {}
        message.sendToTarget()
        assertTrue(message.isAsynchronous)
    }
}
