/*
 * Builds regexes for dotted IPv4 addresses, optionally followed by a port, and tests whole strings
 * against them. Every pattern is rebuilt on each call.
 */
package app.util

class IpAddressValidator {

    fun ipv4Pattern(): Regex {
        return Regex("${octet()}\\.${octet()}\\.${octet()}\\.${octet()}")
    }

    fun ipv4WithPortPattern(): Regex {
        return Regex("${ipv4Pattern()}${port()}")
    }

    fun isIpv4(address: String): Boolean {
        return if (address.isEmpty()) {
            false
        } else {
            ipv4Pattern().matches(address)
        }
    }

    fun isIpv4WithPort(address: String): Boolean {
        return if (address.isEmpty()) {
            false
        } else {
            ipv4WithPortPattern().matches(address)
        }
    }

    fun port(): Regex = Regex(":[0-9]*")
    /**
     * Accepts 0–255, including leading zeros such as 007.
     */
    fun octet(): Regex = Regex("(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])")
}
