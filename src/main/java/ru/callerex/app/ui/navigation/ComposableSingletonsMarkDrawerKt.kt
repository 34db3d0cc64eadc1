/*
 * Keeps four shared composable lambdas, each built once when the object initializes and then
 * reused, so callers share one instance rather than creating a new lambda each time; each is cast
 * to a plain function of a Composer and an Int.
 */
package ru.callerex.app.ui.navigation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the mark drawer.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$MarkDrawerKt` {

    /**
     * Declared as var, so this instance can be replaced while running, and every reader then sees
     * the new lambda.
     */
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 151050348,
        tracked = false,
        block = { _: Composer, _: Int -> },
    ) as Function2<Composer, Int, Unit>

    internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1152790299,
        tracked = false,
        block = { _: Composer, _: Int -> },
    ) as Function2<Composer, Int, Unit>

    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 802385876,
        tracked = false,
        block = { _: Composer, _: Int -> },
    ) as Function2<Composer, Int, Unit>

    /**
     * Built the same way as the others, differing only in key; the block ignores both its Composer
     * and its Int argument.
     */
    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 2091903558,
        tracked = false,
        block = { _: Composer, _: Int -> },
    ) as Function2<Composer, Int, Unit>
}
