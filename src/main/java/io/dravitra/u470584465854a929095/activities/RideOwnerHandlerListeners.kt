package io.dravitra.u470584465854a929095.activities

// The owner's sheet actions that RideOwnerHandler wires, under the names it uses.

/** Send message: a private conversation with the owner. */
typealias RideShareActivityInitAndGetOwner41 = PrivateConversationClickListener

/** Show profile, closing the sheet. */
typealias RideShareActivityInitAndGetOwner42 = SheetUserClickListener

/** Owner photo: the profile, sheet left open. */
typealias RideShareActivityInitAndGetOwner43 = UserClickListener

typealias RideShareActivityInitAndGetOwner44 = ShareChooserClickListener

/** Share by private message: a new conversation with the share text. */
typealias RideShareActivityInitAndGetOwner45 = NewConversationClickListener

typealias RideShareActivityInitAndGetOwner46 = KmlDownloadClickListener

typealias RideShareActivityInitAndGetOwner47 = CopyLinkClickListener

typealias RideShareActivityInitAndGetOwner48 = StopRideShareClickListener

typealias RideShareActivityInitAndGetOwner4ShareOnWallAction1 = ShareOnWallClickListener
