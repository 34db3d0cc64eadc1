/*
 * A foreground service that keeps the best recent GPS or network fix and uploads it through
 * MarkApi, using a token read from encrypted preferences. onCreate posts the ongoing notification
 * and then starts tracking. Location callbacks replace the volatile latest fix, while a coroutine
 * on the IO dispatcher checks once per second whether to send it. The companion's volatile
 * interval and nudge flag are shared between outside callers and that loop. onDestroy cancels the
 * loop, then the listener, then the scope.
 */
package ru.callerex.app.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.callerex.app.R
import ru.callerex.app.network.MarkApi

class DriverLocationService : Service(), LocationListener {
    /**
     * The SupervisorJob keeps the scope usable if one child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var manager: LocationManager? = null
    private var heartbeat: Job? = null
    /**
     * Volatile because listener callbacks write it on the thread that registered them, while the
     * IO coroutine reads it.
     */
    @Volatile private var latest: Location? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Called first in onCreate so the service meets the startForegroundService deadline even
        // when tracking stops it right away.
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("MARK · водитель на линии")
            .setContentText("Геолокация передаётся пассажиру и диспетчеру")
            .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).build())
        startTracking()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action returns NOT_STICKY so the system does not recreate the service; any
        // other start is sticky.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    private fun startTracking() {
        // Either fine or coarse permission is enough; the service stops only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf()
            return
        }

        val locationManager = getSystemService(LocationManager::class.java).also { manager = it }
        // Seeds the fix with the newer of the two last-known locations, so the first tick can send
        // without waiting for a callback; a failing lookup counts as null.
        latest = listOf(
            runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull(),
            runCatching { locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull(),
        ).filterNotNull().maxByOrNull { it.time }
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            val enabled = runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)
            if (enabled) {
                // Asks for updates at least one second apart, with no minimum distance.
                runCatching { locationManager.requestLocationUpdates(provider, 1_000, 0f, this) }
            }
        }

        val token = secureToken()
        // The listeners are already registered here, but stopSelf leads to onDestroy, which
        // removes them.
        if (token.isNullOrBlank()) {
            stopSelf()
            return
        }
        val api = MarkApi(token)
        heartbeat = scope.launch {
            var lastSentElapsed = 0L
            while (isActive) {
                // Puts a 4 s floor on the interval: 12000 stays 12000, and 1000 becomes 4000.
                val interval = maxOf(uploadIntervalMs, 4_000L)
                // Interval timing uses the monotonic clock, but fix age uses wall time, because
                // Location.time is wall time.
                val shouldSend = nudgePing || lastSentElapsed == 0L ||
                    SystemClock.elapsedRealtime() - lastSentElapsed >= interval
                val location = latest
                val fixAgeMs = location?.let { System.currentTimeMillis() - it.time }
                // A fix 31 s old or worse than 250 m is skipped, but shouldSend stays true, so the
                // next good fix goes out on the following tick. The nudge flag is cleared only by
                // a real send.
                if (shouldSend && location != null && location.accuracy in 0f..250f &&
                    fixAgeMs != null && fixAgeMs in 0..MAX_FIX_AGE_MS
                ) {
                    nudgePing = false
                    // Failed uploads are ignored but still reset the timer, so the next try waits
                    // a full interval.
                    runCatching { api.driverPing(location) }
                    lastSentElapsed = SystemClock.elapsedRealtime()
                }
                delay(1_000)
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        if (location.accuracy < 0f || location.accuracy > 250f) return
        if (isBetterThan(location, latest)) latest = location
    }

    /**
     * A candidate more than 10 s newer always wins. One more than 2 s older must be over 20 m
     * better: 10 beats 35, but not 30. Otherwise it wins if it is more accurate, or newer and at
     * most 50 m worse: 55 beats 10, but 65 does not.
     */
    private fun isBetterThan(candidate: Location, current: Location?): Boolean {
        if (current == null) return true
        val age = candidate.time - current.time
        if (age > 10_000L) return true
        if (age < -2_000L) return candidate.accuracy + 20f < current.accuracy
        val moreAccurate = candidate.accuracy < current.accuracy
        val nearlySameQuality = candidate.accuracy <= current.accuracy + 50f
        return moreAccurate || (age > 0L && nearlySameQuality)
    }

    override fun onDestroy() {
        heartbeat?.cancel()
        runCatching { manager?.removeUpdates(this) }
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        // Low importance keeps the ongoing notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Геолокация водителя",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = "Передача позиции во время активной смены" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Returns null when no token is stored; the master key is built again on each call.
     */
    private fun secureToken(): String? {
        val master = MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            this,
            "mark-secure",
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).getString("token", null)
    }

    companion object {
        const val ACTION_STOP = "ru.callerex.app.location.STOP"
        private const val CHANNEL_ID = "mark-driver-location"
        private const val NOTIFICATION_ID = 4101
        private const val MAX_FIX_AGE_MS = 30_000L
        const val TRIP_UPLOAD_MS = 4_000L

        const val IDLE_UPLOAD_MS = 12_000L

        /**
         * The loop reads this every tick, so a change takes effect within about a second.
         */
        @Volatile var uploadIntervalMs: Long = IDLE_UPLOAD_MS
        @Volatile var nudgePing: Boolean = false

        /** Следующий цикл сразу отправит координаты. */
        fun requestImmediatePing() {
            nudgePing = true
        }

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, DriverLocationService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriverLocationService::class.java))
        }
    }
}
