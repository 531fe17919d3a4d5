/*
 * Holds composable text lambdas as fields of one object, so each lambda is created once and the
 * same instance is reused on every recomposition instead of a new one at each call site. Values
 * typed RowScope.() -> Unit fit the content slot of Material3 buttons, while plain () -> Unit
 * values fit title and label slots. Each lambda looks up its text with stringResource while
 * composing, so the text follows the current locale. Styling sorts them into groups: bold 11sp for
 * actions, 10sp for labels, and coloured text for the dialog entries.
 */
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
 * Members are internal, so only this module can reach them; the object has no state beyond these
 * final lambda values.
 */
object ComposableSingletons {
    /**
     * Sets textSecondary itself rather than taking the colour of its container, so the cancel
     * choice stays muted whatever the enclosing button colours are.
     */
    internal val pickerCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.dtc_cancel), color = textSecondary)
    }
    
    /**
     * Has no receiver, so it fits title slots that take a plain composable rather than row
     * content.
     */
    internal val pickDeviceTitle: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_pick_device), color = accentPurple, fontWeight = FontWeight.Bold)
    }
    
    /**
     * Shares accentGreen with resetConfirmTitle, so the title and the confirm action of that
     * dialog match in colour.
     */
    internal val resetConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_sia_confirm_yes), color = accentGreen, fontWeight = FontWeight.Bold)
    }
    
    /**
     * Same content as pickerCancelText, but it is a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val resetCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.dtc_cancel), color = textSecondary)
    }
    
    internal val resetConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_sia_confirm_title), color = accentGreen, fontWeight = FontWeight.Bold)
    }
    
    /**
     * Gives no colour, so Text falls back to LocalContentColor and takes the content colour of
     * whatever container it is placed in.
     */
    internal val connectKwpText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_connect_kwp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    
    // Read DTCs
    internal val readFaultsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_read_faults), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    
    internal val clearFaultsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_clear_faults), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Labels use 10sp with normal weight, one step below the 11sp bold action texts.
     */
    internal val addressLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_addr_hex), fontSize = 10.sp)
    }

    internal val lengthLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_length), fontSize = 10.sp)
    }

    internal val readMemoryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_read_memory), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val channelLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_channel), fontSize = 10.sp)
    }

    internal val valueLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_value), fontSize = 10.sp)
    }

    internal val workshopLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_workshop), fontSize = 10.sp)
    }

    internal val loginCodeLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_login_code), fontSize = 10.sp)
    }

    internal val loginText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_login), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Repeats channelLabel; change both to keep these labels alike.
     */
    internal val resetChannelsLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_channel), fontSize = 10.sp)
    }

    /**
     * Same content as valueLabel, kept as a separate value like the other reset labels.
     */
    internal val resetValueLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_value), fontSize = 10.sp)
    }

    /**
     * Matches workshopLabel and saveWorkshopLabel; all three use pro_workshop at 10sp.
     */
    internal val resetWorkshopLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_workshop), fontSize = 10.sp)
    }

    /**
     * Unlike loginCodeLabel, this reads the pro_sia_login_optional string, so its wording differs.
     */
    internal val resetLoginLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_sia_login_optional), fontSize = 10.sp)
    }

    internal val unlockVdoText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_sia_unlock_vdo), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val resetText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_sia_reset), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val saveWorkshopLabel: @Composable () -> Unit = {
        Text(stringResource(id = R.string.pro_workshop), fontSize = 10.sp)
    }

    internal val saveDataText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_save_data), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Only 11sp action text with its own colour; accentAmber overrides the container content
     * colour that the other action texts inherit.
     */
    internal val openFolderText: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.pro_open_folder), color = accentAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
