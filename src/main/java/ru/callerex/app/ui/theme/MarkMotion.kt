/*
 * Shared Compose tween timings: sheets enter over 520 ms with fast-out-slow-in easing and leave
 * over 480 ms with linear-out-slow-in easing. Fades set no easing, so tween's default easing
 * applies. The generic type lets one timing drive any animated value.
 */
package ru.callerex.app.ui.theme

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

object MarkMotion {
    fun <T> sheetIn(): TweenSpec<T> = tween(durationMillis = 520, easing = FastOutSlowInEasing)
    fun <T> sheetOut(): TweenSpec<T> = tween(durationMillis = 480, easing = LinearOutSlowInEasing)
    fun <T> fadeIn(): TweenSpec<T> = tween(durationMillis = 220)
    fun <T> fadeOut(): TweenSpec<T> = tween(durationMillis = 240)
}
