package utils

import java.net.Inet4Address
import java.net.NetworkInterface

object IpAddressUtils {

    /**
     * This TV's own IPv4 address, from its network interfaces; loopback only when it has no other.
     */
    fun getIpAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .sortedBy { it.isLoopbackAddress }
        .firstOrNull()?.hostAddress ?: "0.0.0.0"
}
