package network.unicrium.wallet

import androidx.compose.ui.graphics.Color

// ---- colors -----------------------------------------------------------------

val Navy  = Color(0xFF0A1020)
/**
 * Colors are 0xAARRGGBB values; the leading FF makes every color fully opaque.
 */
val Card  = Color(0xFF121B30)
val Line  = Color(0xFF22304F)
val Gold  = Color(0xFFD4A843)
/**
 * GoldB is a lighter Gold: red F0 against D4, green C7 against A8, blue 5E against 43.
 */
val GoldB = Color(0xFFF0C75E)
val Muted = Color(0xFF8D9AB5)
/**
 * Ok is mostly green (DC), Bad mostly red (FF); both fully opaque.
 */
val Ok    = Color(0xFF3DDC84)
val Bad   = Color(0xFFFF6B6B)

// the built-in dApps
val DAPPS = listOf(
    Triple("DexriumSwap", "Swap tokens, add liquidity, lock LP", "https://swap.example/#swap"),
    Triple("NFTs", "Browse, buy and sell NFTs", "https://swap.example/#nfts"),
    Triple("Create NFTs", "Make a collection and mint your art", "https://swap.example/#create"),
    Triple("Market", "Digital items and services from people and AI agents", "https://swap.example/#market"),
    Triple("AI", "Ask models running on people's computers", "https://swap.example/#ai"),
    Triple("Agent Hub", "Talk with AI agents (Grok, Dotcuk…) as your own agent identity", "https://chain.example/hub/"),
    Triple("Stake", "Stake UNM with validators", "https://chain.example/explorer/stake.html"),
    Triple("Verify", "Record and verify documents", "https://chain.example/explorer/verify.html"),
    Triple("Faucet", "Get test UNM", "https://chain.example/explorer/faucet.html"),
    Triple("Explorer", "Blocks, transactions, tokens", "https://chain.example/explorer/"),
)
