/*
 * Prefetches map tiles for a corridor ahead along a route and is meant to be called on each
 * position fix. ensureAhead first filters cheaply: it skips a route shorter than two points, a
 * download already running, and a car still within the retrigger distance of the last anchor. It
 * then computes the corridor box, lazily builds a CacheManager bound to the map and starts a
 * silent asynchronous download. The busy flag is shared between the caller's thread and the
 * download callbacks, which clear it on completion or failure.
 */
package ru.callerex.app.ui.map

import java.util.concurrent.atomic.AtomicBoolean
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Прогрев тайлов вдоль настоящего маршрута: держим [aheadMeters] метров вперёд от
 * машины/пина, пере-якорим каждые [retriggerEveryMeters] метров от прошлого якоря.
 * Дёргать при каждом новом GPS-фиксе.
 *
 * `downloadAreaAsyncNoUI` — silent prefetch, флаг [busy] гасит параллельный запуск.
 */
internal class MarkAheadTileWarmer(
    private val map: MapView,
    private val aheadMeters: Double = 5_000.0,
    private val retriggerEveryMeters: Double = 500.0,
    private val zoomMin: Int = 14,
    private val zoomMax: Int = 17,
) {
    private var cacheManager: CacheManager? = null
    private var lastAnchor: GeoPoint? = null
    private val busy = AtomicBoolean(false)

    /**
     * The manager is cached after the first success; on any exception this returns null without
     * caching, so the next call tries again.
     */
    private fun manager(): CacheManager? {
        cacheManager?.let { return it }
        return try {
            // CacheManager качает тайлы активного TileSource карты, поэтому сначала ставим наш.
            if (map.tileProvider.tileSource?.name() != "MarkProxyTiles5") {
                map.setTileSource(markNavTileSource())
            }
            CacheManager(map).also { cacheManager = it }
        } catch (_: Throwable) {
            null
        }
    }

    fun ensureAhead(route: List<GeoPoint>, car: GeoPoint) {
        if (route.size < 2) return
        val anchor = lastAnchor
        if (busy.get()) return
        // Example: with the default of 500 m, a car 300 m from the anchor returns here; at 520 m a
        // new download may start.
        if (anchor != null && anchor.distanceToAsDouble(car) < retriggerEveryMeters) return
        val bbox = corridorAhead(route, car, aheadMeters) ?: return
        val mgr = manager() ?: return
        // compareAndSet closes the gap after the earlier busy check, so two callers can never both
        // start a download.
        if (!busy.compareAndSet(false, true)) return
        // The anchor moves before the download finishes, so a failed download is not retried until
        // the car travels another retrigger distance.
        lastAnchor = car
        try {
            mgr.downloadAreaAsyncNoUI(
                map.context.applicationContext,
                bbox,
                zoomMin,
                zoomMax,
                object : CacheManager.CacheManagerCallback {
                    override fun onTaskComplete() { busy.set(false) }
                    override fun updateProgress(
                        progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int,
                    ) {}
                    override fun downloadStarted() {}
                    override fun setPossibleTilesInArea(total: Int) {}
                    override fun onTaskFailed(errors: Int) { busy.set(false) }
                },
            )
        } catch (_: Throwable) {
            busy.set(false)
        }
    }

    /** Прогрев от точки маршрута с индексом [index] (индекс зажимается в границы маршрута). */
    fun ensureAheadFromIndex(route: List<GeoPoint>, index: Int) {
        if (route.isEmpty()) return
        ensureAhead(route, route[index.coerceIn(0, route.lastIndex)])
    }

}
