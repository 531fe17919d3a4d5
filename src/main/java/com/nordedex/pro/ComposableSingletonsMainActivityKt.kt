/*
 * Holds fixed composable lambdas for the main screen's title and the demo-edition dialog, kept as
 * values in one internal object so callers reuse the same instances. Their text comes from string
 * resources or literals, with colors from the app theme. The two RowScope lambdas must be invoked
 * with a RowScope receiver.
 */
package com.nordedex.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary

internal object ComposableSingletonsMainActivityKt {

  /**
   * The size is chosen on each composition through Edition.isDemo(): 15 sp in the demo edition,
   * otherwise 17 sp; one line with an ellipsis stops a long title from wrapping.
   */
  internal val appTitle: @Composable () -> Unit = { Text(
              text = "Pin7 Diagnostics",
              color = textPrimary,
              fontSize = (if (Edition.isDemo()) 15 else 17).sp,
              fontWeight = FontWeight.Black,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis
          ) }

  internal val demoDialogTitle: @Composable () -> Unit = { Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically
          ) {
          // The null content description leaves the icon unannounced by accessibility services, so
          // only the title text beside it is read.
          Icon(
              Icons.Default.Lock,
              null,
              modifier = Modifier.size(18.dp),
              tint = accentAmber
          )
          Text(
              stringResource(R.string.demo_title),
              color = accentAmber,
              fontSize = 16.sp,
              fontWeight = FontWeight.Bold
          )
        } }

  internal val demoBuyText: @Composable RowScope.() -> Unit = { Text(
            text = stringResource(R.string.demo_buy, "9.99 \u20ac"),
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        ) }

  internal val demoCloseText: @Composable RowScope.() -> Unit =
      { Text(stringResource(R.string.demo_close), color = textSecondary) }
}
