/*
 * Wraps a lambda as a LiveData observer, passing each value straight to it.
 */
package jp.co.dorsazo.KEW3127

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(t: T) {
        function(t)
    }
}
