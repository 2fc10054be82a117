/*
 * CacheLoader assigns Unit to updates on the main thread, and each assignment notifies every
 * active observer.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Tells the home screen that a newer catalog is in place. */
class MainViewModel : ViewModel() {
    val updates = MutableLiveData<Unit>()
}
