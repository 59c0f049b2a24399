/*
 * Holds the connect timeout, the two base URLs and the headers that go with every request made
 * under this configuration.
 */
package io.dravitra.client

/**
 * How a client reaches the API. The technical headers (Device, Device-Id) go with every request;
 * older call sites name them headers, newer ones appTechHeaders, and both end up in
 * appTechHeaders. The URLs default to the local server, like the app's settings.
 */
class ClientConfiguration(
        val connectTimeoutMs: Long = 30000L,
        headers: Map<String, String> = emptyMap(),
        appTechHeaders: Map<String, String> = emptyMap(),
        val apiRootURL: String = "http://localhost:8080/api/v1/",
        val appBackendURL: String = "http://localhost:8080/"
) {
    /**
     * Map plus lets the right side win on a shared name: headers Device=A with appTechHeaders
     * Device=B give Device=B.
     */
    val appTechHeaders: Map<String, String> = headers + appTechHeaders
}
