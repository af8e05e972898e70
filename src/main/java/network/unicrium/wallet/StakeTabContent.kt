package network.unicrium.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.math.BigInteger

internal class StakeTabContent(
    private val stake: Stake,
    private val activity: MainActivity,
) : @Composable ColumnScope.() -> (Unit) {
    /**
     * Unbonding, validator and jailed lines render only when they apply, so a plain staker sees
     * just the staked amount.
     */
    @Composable override fun invoke(`$this$Box16`: ColumnScope) {
        Text("Staked", color = Muted)
        Text("${Chain.fmt(stake.staked)} UNM", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The 14-day period is fixed text, not read from stake.
        if (stake.unbonding > BigInteger.ZERO) {
            Text(
                "Unbonding: ${Chain.fmt(stake.unbonding)} UNM (returns 14 days after unstaking)",
                color = Muted,
                fontSize = 13.sp,
            )
        }
        // Missed blocks are shown only alongside a validator key.
        if (stake.pubkey != null) {
            Text(
                "Validator key: ${activity.short(stake.pubkey)} · missed blocks ${stake.missed}",
                color = Muted,
                fontSize = 13.sp,
            )
        }
        if (stake.jailed) {
            Text(
                "This validator is jailed.",
                color = Bad,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
