package io.dravitra.client.models

/**
 * The signed-in user.
 */
class Account : User()
