package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

class EventMember(var user: User?, var status: EventStatus) : Serializable
