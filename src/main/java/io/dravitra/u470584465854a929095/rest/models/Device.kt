package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

/**
 * Push registration of this device: the GCM registration id and the device's own id.
 */
class Device(var registrationId: String?, var deviceId: String?) : Serializable
