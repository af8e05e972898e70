package network.unicrium.wallet

import androidx.compose.runtime.MutableState

// Derives the next five accounts from the phrase, starting at index `from`.
fun addScreenDeriveMore(
  from: Int,
  p: String,
  name: MutableState<String>,
  pass: MutableState<String>,
): List<Account> {
  // Index 0 keeps the bare name, and later indices get " #i+1". For example, from = 5 gives
  // "Wallet #6" to "Wallet #10".
  return (from until from + 5).map { i: Int ->
    Vault.fromPhrase(
      "${name.value.ifBlank { "Wallet" }}${if (i == 0) "" else " #${i + 1}"}",
      p,
      pass.value,
      i
    )
  }
}
