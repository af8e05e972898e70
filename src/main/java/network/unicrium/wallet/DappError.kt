package network.unicrium.wallet

// An error with a numeric code, reported back to the dApp.
class DappError(val code: Int, message: String) : Exception(message)
