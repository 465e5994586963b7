/*
 * Exposes whether the device has an internet connection as LiveData for the UI. Init sets the
 * first value at once from the active network info. After that, on Android N and newer a
 * default-network callback posts true or false; on older versions a repeating CountDownTimer
 * re-runs the same check every ten seconds. onCleared undoes whichever of the two init set up, so
 * the callback or timer is released when the view model is cleared.
 */
package su.selralia.forestplaces.vm

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Build
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Класс для работы с моделью состояния сети интернет:
 * - создание/уничтожение вьюмодели;
 * - извещение об изменении состояния.
 */
class NetworkStateViewModel(private val app: Application) :
    AndroidViewModel(app) {
    private val context: Context = app.applicationContext
    private val manager: ConnectivityManager =
        context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Holds no value until init writes the current state, so observers never start from null.
     */
    private var _isNetworkAvailable: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set only on Android N and newer; it stays null on older versions, where the timer is used
     * instead.
     */
    private var networkCallback: NetworkCallback? = null
    /**
     * Non-null only below Android N; both branches of init assign it once, as a val requires.
     */
    private val timer: CountDownTimer?
    fun getApp(): Application {
        return app
    }

    fun isNetworkAvailable(): LiveData<Boolean> {
        return _isNetworkAvailable
    }

    override fun onCleared() {
        super.onCleared()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Unregisters the same callback object that init registered; below N there is no
            // callback, only the timer to cancel.
            if (networkCallback != null) manager.unregisterNetworkCallback(networkCallback!!)
        } else timer?.cancel()
    }

    val isNetworkConnected: Boolean
        get() {
            // A null active network counts as disconnected, so the result is false rather than an
            // exception.
            val networkInfo = manager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

    companion object {
        private const val ONE_SECOND = 1000L
    }

    /**
     * Создание вьюмодели состояния сети интернет
     */
    init {
        _isNetworkAvailable.value = isNetworkConnected
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // postValue is needed because the callback does not run on the main thread,
                    // where setValue is required.
                    _isNetworkAvailable.postValue(true)
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    _isNetworkAvailable.postValue(false)
                }
            }
            manager.registerDefaultNetworkCallback(networkCallback!!)
            timer = null
        } else {
            // Периодический опрос состояния сети; по окончании таймер перезапускается
            timer = object : CountDownTimer(10 * 10 * ONE_SECOND, 10 * ONE_SECOND) {
                // A 100000 ms run with a 10000 ms interval ticks about every ten seconds; the
                // value is written only when it changes, so observers are not notified of repeats.
                override fun onTick(millisUntilFinished: Long) {
                    if (_isNetworkAvailable.value != isNetworkConnected) {
                        _isNetworkAvailable.value = isNetworkConnected
                    }
                }

                override fun onFinish() {
                    start()
                }
            }
            timer!!.start()
        }
    }
}
