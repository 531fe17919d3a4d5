/*
 * Shows live engine data from the DiagnosticsEngine flows, or only a lock panel when live data is
 * locked. Otherwise it keeps a rolling 40-sample history of RPM, speed and boost, scaled to 0..1.
 * The history is redrawn on a canvas as up to three lines, each shown or hidden by its filter
 * chip. Below the chart is a list of values. In USB mode with preview values available, it shows
 * "VAG" rows. In every other case it shows fixed PID rows formatted from the current telemetry.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordedex.pro.R
import com.nordedex.pro.diagnostics.ConnectionMode
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.ui.components.DemoLockPanel
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentGreen
import com.nordedex.pro.ui.theme.accentPurple
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.rajdhaniFontFamily
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary
import java.util.Locale

@Composable
fun TelemetryScreen(engine: DiagnosticsEngine, modifier: Modifier = Modifier) {
    val telemetry by engine.telemetry.collectAsState()
    val liveValues by engine.liveValues.collectAsState()
    val groupValues by engine.groupValues.collectAsState()
    val liveGroups by engine.liveGroups.collectAsState()
    val connection by engine.connectionStatus.collectAsState()
    // In USB mode it previews the first live group, using group 1 when liveGroups is empty, and
    // falls back to liveValues when groupValues has no entry for that group. For example,
    // liveGroups [3, 7] reads groupValues[3]. Outside USB mode liveValues is used directly.
    val vagPreviewValues = if (connection.mode == ConnectionMode.USB) {
        groupValues[liveGroups.firstOrNull() ?: 1] ?: liveValues
    } else {
        liveValues
    }

    // The early return comes before the remember calls below, so the history lists and chip
    // toggles are only created on compositions where this branch is not taken.
    if (engine.liveDataLocked) {
        val lockedTitle = stringResource(R.string.demo_live_locked_title)
        val lockedBody = stringResource(R.string.demo_live_locked_body)
        Column(
            modifier = modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DemoLockPanel(
                title = lockedTitle,
                description = lockedBody,
                onClick = { engine.showDemoLimit(R.string.demo_feature_live) },
            )
        }
        return
    }

    // Gráfico multi-señal con historial de 40 puntos
    val rpmHist   = remember { mutableStateListOf<Float>() }
    val speedHist = remember { mutableStateListOf<Float>() }
    val boostHist = remember { mutableStateListOf<Float>() }
    var rpmVisible by remember { mutableStateOf(true) }
    var speedVisible by remember { mutableStateOf(true) }
    var boostVisible by remember { mutableStateOf(true) }

    // Keyed on the telemetry value, so a sample is added each time a different telemetry object
    // arrives, not on a timer. Removing the oldest entry before appending keeps each list at 40
    // entries at most.
    LaunchedEffect(telemetry) {
        if (rpmHist.size   >= 40) rpmHist.removeAt(0)
        if (speedHist.size >= 40) speedHist.removeAt(0)
        if (boostHist.size >= 40) boostHist.removeAt(0)
        // Each signal is divided by a fixed full-scale value and clamped to 0..1. For example,
        // 3000 rpm gives 0.375, 130 km/h gives 0.5, and a boost of 2.5 clamps to 1. Negative
        // readings clamp to 0.
        rpmHist   += (telemetry.rpm / 8000f).coerceIn(0f, 1f)
        speedHist += (telemetry.speed / 260f).coerceIn(0f, 1f)
        boostHist += (telemetry.boostPressure / 2.0f).coerceIn(0f, 1f)
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Filtros de señal
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each chip only flips its visibility flag. The history keeps filling while a line is
            // hidden, so the line reappears with its full recent history.
            FilterChip(
                selected = rpmVisible,
                onClick = { rpmVisible = !rpmVisible },
                label = { Text(stringResource(R.string.chip_rpm), fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accentCyan.copy(0.2f), selectedLabelColor = accentCyan)
            )
            FilterChip(
                selected = speedVisible,
                onClick = { speedVisible = !speedVisible },
                label = { Text(stringResource(R.string.chip_speed), fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accentGreen.copy(0.2f), selectedLabelColor = accentGreen)
            )
            FilterChip(
                selected = boostVisible,
                onClick = { boostVisible = !boostVisible },
                label = { Text(stringResource(R.string.chip_boost), fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accentPurple.copy(0.2f), selectedLabelColor = accentPurple)
            )
        }

        // Gráfico
        Box(Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp))
            .background(darkSurface).border(1.dp, darkBorder, RoundedCornerShape(12.dp)).padding(12.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                // The canvas reads the snapshot lists and visibility flags, so appending a sample
                // or toggling a chip redraws it.
                val w = size.width; val h = size.height
                // Draws four horizontal grid lines at 20% steps. For a 180 px tall area they fall
                // at y = 36, 72, 108 and 144.
                for (i in 1..4) drawLine(darkBorder, Offset(0f, h * i / 5f), Offset(w, h * i / 5f), 1.dp.toPx())
                // At least two points are required to draw a line segment, so a single first
                // sample draws nothing.
                if (rpmVisible && rpmHist.size > 1) drawTelemetryPath(rpmHist, w, h, accentCyan)
                if (speedVisible && speedHist.size > 1) drawTelemetryPath(speedHist, w, h, accentGreen)
                if (boostVisible && boostHist.size > 1) drawTelemetryPath(boostHist, w, h, accentPurple)
            }
        }

        // PIDs en lista virtualizada
        val telemetryTitle = if (connection.mode == ConnectionMode.USB) {
            stringResource(R.string.tel_title_usb)
        } else {
            stringResource(R.string.tel_title_pid)
        }
        Text(telemetryTitle,
            fontSize = 12.sp, color = textSecondary, fontWeight = FontWeight.Bold)
        // weight(1f) gives the list whatever height is left in the Column after the chips, chart
        // and title.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // USB mode with no preview values falls through to the standard PID rows built from
            // telemetry.
            if (vagPreviewValues.isNotEmpty() && connection.mode == ConnectionMode.USB) {
                items(vagPreviewValues.size) { index ->
                    val value = vagPreviewValues[index]
                    // Each preview entry supplies the label as first and the already formatted
                    // value as second. All entries share the same "VAG" tag.
                    PidRow("VAG", value.first, value.second, accentCyan)
                }
            } else {
                item { PidRow("010C", stringResource(R.string.pid_rpm), "${telemetry.rpm.toInt()} p/min", accentCyan) }
                item { PidRow("010D", stringResource(R.string.pid_speed), "${telemetry.speed.toInt()} km/h", accentGreen) }
                item { PidRow("0105", stringResource(R.string.pid_coolant), "${telemetry.coolantTemp.toInt()} °C", accentCyan) }
                item { PidRow("0111", stringResource(R.string.pid_throttle), "${telemetry.throttlePos.toInt()} %", accentAmber) }
                item { PidRow("0104", stringResource(R.string.pid_load), "${telemetry.engineLoad.toInt()} %", accentAmber) }
                item { PidRow("010F", stringResource(R.string.pid_intake), "${telemetry.intakeTemp.toInt()} °C", accentCyan) }
                // Locale.US keeps the decimal separator a dot whatever the device locale. For
                // example, 12.345 is shown as "12.3 g/s".
                item { PidRow("0110", stringResource(R.string.pid_maf), "${"%.1f".format(Locale.US, telemetry.mafRate)} g/s", accentPurple) }
                item { PidRow("0142", stringResource(R.string.pid_battery), "${"%.1f".format(Locale.US, telemetry.batteryVoltage)} V", accentAmber) }
            }
        }
    }
}

/**
 * The points are spread evenly across the width: step = w / (n - 1), so the first point sits at x
 * = 0 and the last at x = w. coerceAtLeast(1) keeps the divisor non-zero when there is one point.
 * The y value is flipped so that 1 is near the top and 0 near the bottom, with a 4 dp inset at
 * each edge. For example, at a density of 1 with h = 156 and v = 0.5, y = 156 - 74 - 4 = 78, the
 * vertical middle. Values outside 0..1 would be drawn beyond the insets. The samples stored above
 * are already clamped, so this does not happen here.
 */
private fun DrawScope.drawTelemetryPath(data: List<Float>, w: Float, h: Float, color: Color) {
    val path = Path()
    val step = w / (data.size - 1).coerceAtLeast(1)
    data.forEachIndexed { i, v ->
        val x = i * step
        val y = h - (v * (h - 8.dp.toPx())) - 4.dp.toPx()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
}

/**
 * A single value row with a coloured monospace tag, a label of up to two lines that ellipsizes,
 * and a right-aligned value. The inner Row takes weight(1f), so a long label shrinks or truncates
 * while the value keeps its natural width.
 */
@Composable
private fun PidRow(pid: String, label: String, value: String, color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(darkSurface)
            .border(1.dp, darkBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    pid,
                    fontSize = 11.sp,
                    color = color,
                    fontWeight = FontWeight.Bold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                )
                Text(
                    label,
                    fontSize = 12.sp,
                    color = textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // softWrap = false with maxLines = 1 keeps the reading on one line. The 8 dp start
            // padding keeps it from touching the label when space is tight.
            Text(
                value,
                modifier = Modifier.padding(start = 8.dp),
                fontFamily = rajdhaniFontFamily,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = textPrimary,
                letterSpacing = 0.5.sp,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
