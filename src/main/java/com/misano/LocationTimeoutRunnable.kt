/*
 * Bundles one pending location request's cancellation source, client, timeout flag, promise and
 * timeout so that a deferred run hands them all to the module's timeout handler.
 */
package com.misano

import com.facebook.react.bridge.Promise
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.CancellationTokenSource

import java.util.concurrent.atomic.AtomicBoolean

/**
 * [Runnable] that passes its captured values on to
 * [BackgroundLocationModule.onLocationTimeout].
 */
class LocationTimeoutRunnable(
    private val source: CancellationTokenSource,
    private val client: FusedLocationProviderClient,
    private val timeoutFlag: AtomicBoolean,
    private val promise: Promise,
    private val module: BackgroundLocationModule,
    private val timeout: Long,
) : Runnable {
    /**
     * Keeps no state of its own, so each run calls the handler again with the same values.
     */
    override fun run() =
        BackgroundLocationModule.onLocationTimeout(
            source,
            client,
            timeoutFlag,
            promise,
            module,
            timeout
        )
}
