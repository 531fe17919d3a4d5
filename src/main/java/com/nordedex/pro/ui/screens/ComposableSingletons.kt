package com.nordedex.pro.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.nordedex.pro.R
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.accentGreen
import com.nordedex.pro.ui.theme.accentPurple
import com.nordedex.pro.ui.theme.textSecondary

/**
 * Each value is a lambda that captures nothing, so one instance is shared and a composable given
 * it sees the same reference on every recomposition. stringResource resolves text against the
 * current configuration, so the shown string follows the locale.
 */
object ComposableSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay children out
     * in a Row. The plain () -> Unit values fit slots that take no receiver.
     */
    internal val lambda46833816: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.dtc_cancel), color = textSecondary)
    }
    
    /**
     * Bold accent-coloured title text. The confirm pair below uses accentGreen for both its title
     * and its confirm text.
     */
    internal val lambdaMinus1836092833: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_pick_device), color = accentPurple, fontWeight = FontWeight.Bold)
    }
    
    internal val lambdaMinus525251647: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_sia_confirm_yes), color = accentGreen, fontWeight = FontWeight.Bold)
    }
    
    /**
     * Same content as lambda46833816, but it is a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val lambdaMinus180423485: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.dtc_cancel), color = textSecondary)
    }
    
    internal val lambdaMinus1836529720: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_sia_confirm_title), color = accentGreen, fontWeight = FontWeight.Bold)
    }
    
    internal val lambda1259545333: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_connect_kwp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    
    // Read DTCs
    internal val lambda1634963820: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_read_faults), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    
    internal val lambdaMinus1434337683: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_clear_faults), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Field labels use 10.sp, one step below the bold 11.sp action texts.
     */
    internal val lambda104014586: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_addr_hex), fontSize = 10.sp)
    }

    internal val lambdaMinus900479439: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_length), fontSize = 10.sp)
    }

    internal val lambda982395600: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_read_memory), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val lambdaMinus1549048837: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_channel), fontSize = 10.sp)
    }

    internal val lambda322529522: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_value), fontSize = 10.sp)
    }

    internal val lambda168756467: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_workshop), fontSize = 10.sp)
    }

    internal val lambda475352563: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_login_code), fontSize = 10.sp)
    }

    internal val lambda1353733577: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_login), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Repeats lambdaMinus1549048837; change both to keep these labels alike.
     */
    internal val lambda1462899198: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_channel), fontSize = 10.sp)
    }

    internal val lambda399769077: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_value), fontSize = 10.sp)
    }

    internal val lambda1625434870: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_workshop), fontSize = 10.sp)
    }

    internal val lambdaMinus25070602: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_sia_login_optional), fontSize = 10.sp)
    }

    internal val lambda1446293964: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_sia_unlock_vdo), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val lambdaMinus1162563344: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_sia_reset), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val lambda502874142: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_workshop), fontSize = 10.sp)
    }

    internal val lambda1632663428: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_save_data), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This is the only entry that combines accentAmber with the 11.sp bold action style.
     */
    internal val lambda1798140354: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_open_folder), color = accentAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
