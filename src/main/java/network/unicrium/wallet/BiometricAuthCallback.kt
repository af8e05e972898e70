package network.unicrium.wallet

import androidx.biometric.BiometricPrompt

/** Вызывает onOk после успешной биометрической проверки. */
class BiometricAuthCallback(private val onOk: () -> Unit) : BiometricPrompt.AuthenticationCallback() {
    /**
     * Only success runs onOk; errors and failed attempts use the base handlers.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onOk()
    }
}
