/*
 * Asks for a sync each time the default network becomes validated after being unvalidated or lost.
 * start registers this callback and stop unregisters the same instance.
 */
package dev.symebex.ze.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Watches the default network and asks for a sync when it becomes validated after having
 * been offline.
 */
class NetworkWatch(private val context: Context) : ConnectivityManager.NetworkCallback() {

    private val connectivity: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Whether the last capability update was validated; it is cleared on loss so the next
     * validation counts as a new transition.
     */
    private var online = false

    fun start() {
        connectivity.registerDefaultNetworkCallback(this)
    }

    fun stop() {
        connectivity.unregisterNetworkCallback(this)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val works = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (works && !online) SyncJob.onNetwork(context)
        online = works
    }

    override fun onLost(network: Network) {
        online = false
    }
}
