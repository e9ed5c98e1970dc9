/*
 * Exposes the first stored virtual network as LiveData, loaded lazily from the DB helper, together
 * with a derived LiveData of that network's call name.
 */
package com.zalrebex.zangi.core.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.http.VirtualNetwork

object VirtualNetworkCallName {
    private var currentNetwork: MutableLiveData<VirtualNetwork>? = null
    /**
     * Building this in the initializer calls getNetworkLiveData, so the networks are read when the
     * object is first used; a null network or call name maps to "".
     */
    private val callNameLiveData: LiveData<String> =
            Transformations.map<VirtualNetwork, String>(getNetworkLiveData()) { it?.callName ?: "" }

    /**
     * Only the first network is used, and an empty list sets null; assigning value calls setValue,
     * which LiveData requires on the main thread.
     */
    private fun loadNetwork() {
        val networks: List<VirtualNetwork> = ZangiEngine.getInstance().dbHeplerService.getVirtualNetworks()
        val vNetwork = MutableLiveData<VirtualNetwork>()
        currentNetwork = vNetwork
        vNetwork.value = if (networks.isNotEmpty()) networks[0] else null
    }

    fun getNetworkLiveData(): MutableLiveData<VirtualNetwork> {
        if (currentNetwork == null) loadNetwork()
        return currentNetwork!!
    }

    fun getCallName(): LiveData<String> = callNameLiveData
}
