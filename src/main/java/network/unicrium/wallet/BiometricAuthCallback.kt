package network.unicrium.wallet

import androidx.biometric.BiometricPrompt

/** Calls onOk after a successful biometric check. */
class BiometricAuthCallback(private val onOk: () -> Unit) : BiometricPrompt.AuthenticationCallback() {
    /**
     * Only success runs onOk; errors and failed attempts use the base handlers.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onOk()
    }
}
