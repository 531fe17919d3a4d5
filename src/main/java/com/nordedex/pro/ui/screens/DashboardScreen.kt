/*
 * Shows the live-data dashboard from the flows a DiagnosticsEngine exposes: current telemetry
 * values, the fault list, the set of fields that have reported, and the connection status.
 * DashboardScreen collects these flows and takes one of two paths. If live data is locked, it
 * shows only the warning lights and a demo lock panel. Otherwise it shows a hint card, two
 * circular gauges and six metric cards, and each gauge or card is told it has data only when its
 * TelemetryField is in the live set. GaugeHintCard picks a single message by a fixed priority over
 * connection state and missing fields, or draws nothing.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordedex.pro.R
import com.nordedex.pro.diagnostics.ConnectionMode
import com.nordedex.pro.diagnostics.ConnectionStatus
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.diagnostics.TelemetryField
import com.nordedex.pro.ui.components.CircularGauge
import com.nordedex.pro.ui.components.DemoLockPanel
import com.nordedex.pro.ui.components.MetricCard
import com.nordedex.pro.ui.components.WarningLightsCluster
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentGreen
import com.nordedex.pro.ui.theme.accentPurple
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.textSecondary

import java.util.Locale

private const val LIVE_FIELD_COUNT = 8

/**
 * Pairs each telemetry field with its label resource; the list order is the order in which missing
 * field names appear in the hint, and every field listed here also drives one gauge or card below.
 */
private val LIVE_FIELD_LABELS = listOf(
    TelemetryField.SPEED to R.string.dash_speed,
    TelemetryField.RPM to R.string.dash_rpm,
    TelemetryField.COOLANT to R.string.dash_coolant,
    TelemetryField.BOOST to R.string.dash_boost,
    TelemetryField.THROTTLE to R.string.dash_throttle,
    TelemetryField.LOAD to R.string.dash_load,
    TelemetryField.BATTERY to R.string.dash_battery,
    TelemetryField.INTAKE to R.string.dash_intake,
)

/**
 * Each collectAsState call recomposes the screen when its flow emits, so the gauges, cards and
 * hint always reflect the latest engine state.
 */
@Composable
fun DashboardScreen(
    engine: DiagnosticsEngine,
    modifier: Modifier = Modifier
) {
    val telemetry by engine.telemetry.collectAsState()
    val dtcs by engine.dtcList.collectAsState()
    val liveFields by engine.liveFields.collectAsState()
    val connectionStatus by engine.connectionStatus.collectAsState()
    val scroll = rememberScrollState()
    val liveCount = liveFields.size
    // Fields that have not reported any live value yet
    val missingLabels = remember(liveFields) {
        // Keyed on liveFields, so the filter reruns only when the set of reporting fields changes;
        // for example, with only SPEED and RPM live, the six pairs from COOLANT through INTAKE
        // remain, in list order.
        LIVE_FIELD_LABELS.filter { it.first !in liveFields }
    }

    // Locked mode returns early after drawing the lock panel, so no hint, gauges or cards are
    // composed; the warning lights still reflect whether any faults are listed.
    if (engine.liveDataLocked) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            WarningLightsCluster(hasFaults = dtcs.isNotEmpty())
            // Tapping the panel asks the engine to show its demo-limit notice for the live-data
            // feature.
            DemoLockPanel(
                title = stringResource(R.string.demo_live_locked_title),
                description = stringResource(R.string.demo_live_locked_body),
                onClick = { engine.showDemoLimit(R.string.demo_feature_live) }
            )
        }
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        WarningLightsCluster(hasFaults = dtcs.isNotEmpty())

        // Label resources are resolved to text here, inside composition, because stringResource
        // can only be called from a composable context.
        GaugeHintCard(
            connectionStatus = connectionStatus,
            missingLabels = missingLabels.map { stringResource(it.second) },
            liveFieldCount = liveCount,
            everHadLiveData = engine.everHadLiveData
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The telemetry value is passed whether or not it has reported; hasData is what tells
            // the gauge that SPEED has a live reading. The warning threshold sits at 220 of the
            // 260 km/h range.
            CircularGauge(
                value = telemetry.speed,
                min = 0f,
                max = 260f,
                label = stringResource(R.string.dash_speed),
                unit = "km/h",
                warningThreshold = 220f,
                hasData = TelemetryField.SPEED in liveFields,
                modifier = Modifier.weight(1f)
            )
            // Same pattern as the speed gauge, on a 0–8000 range with the warning threshold at
            // 6500 RPM.
            CircularGauge(
                value = telemetry.rpm,
                min = 0f,
                max = 8000f,
                label = stringResource(R.string.dash_rpm),
                unit = "RPM",
                warningThreshold = 6500f,
                hasData = TelemetryField.RPM in liveFields,
                modifier = Modifier.weight(1f)
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Progress is the temperature over 120, so 90 °C gives 0.75; it is not clamped
                // here, so readings above 120 or below 0 fall outside 0..1.
                MetricCard(
                    title = stringResource(R.string.dash_coolant),
                    value = telemetry.coolantTemp.toInt().toString(),
                    unit = "°C",
                    progress = telemetry.coolantTemp / 120f,
                    accentColor = accentCyan,
                    hasData = TelemetryField.COOLANT in liveFields,
                    modifier = Modifier.weight(1f)
                )
                // Locale.US keeps the decimal separator a dot in every locale; progress treats 2
                // bar as full, so 1.0 bar gives 0.5.
                MetricCard(
                    title = stringResource(R.string.dash_boost),
                    value = String.format(Locale.US, "%.2f", telemetry.boostPressure),
                    unit = "bar",
                    progress = telemetry.boostPressure / 2f,
                    accentColor = accentPurple,
                    hasData = TelemetryField.BOOST in liveFields,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Throttle and load below are already percentages, so dividing by 100 maps 0–100
                // onto 0..1; for example, 35 % gives 0.35.
                MetricCard(
                    title = stringResource(R.string.dash_throttle),
                    value = telemetry.throttlePos.toInt().toString(),
                    unit = "%",
                    progress = telemetry.throttlePos / 100f,
                    accentColor = accentGreen,
                    hasData = TelemetryField.THROTTLE in liveFields,
                    modifier = Modifier.weight(1f)
                )
                MetricCard(
                    title = stringResource(R.string.dash_load),
                    value = telemetry.engineLoad.toInt().toString(),
                    unit = "%",
                    progress = telemetry.engineLoad / 100f,
                    accentColor = accentAmber,
                    hasData = TelemetryField.LOAD in liveFields,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Maps 10–15 V onto 0..1: 12.5 V gives (12.5 − 10) / 5 = 0.5, and anything under
                // 10 V gives a negative progress.
                MetricCard(
                    title = stringResource(R.string.dash_battery),
                    value = String.format(Locale.US, "%.1f", telemetry.batteryVoltage),
                    unit = "V",
                    progress = (telemetry.batteryVoltage - 10f) / 5f,
                    accentColor = accentAmber,
                    hasData = TelemetryField.BATTERY in liveFields,
                    modifier = Modifier.weight(1f)
                )
                // Progress treats 80 °C as full, so an intake of 40 °C gives 0.5.
                MetricCard(
                    title = stringResource(R.string.dash_intake),
                    value = telemetry.intakeTemp.toInt().toString(),
                    unit = "°C",
                    progress = telemetry.intakeTemp / 80f,
                    accentColor = accentCyan,
                    hasData = TelemetryField.INTAKE in liveFields,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * The when branches are checked top to bottom and the first match wins. Disconnection, a KWP2000
 * link and mock mode all outrank field gaps, so their hints show even when every field is
 * reporting.
 */
@Composable
private fun GaugeHintCard(
    connectionStatus: ConnectionStatus,
    missingLabels: List<String>,
    liveFieldCount: Int,
    everHadLiveData: Boolean
) {
    val message = when {
        !connectionStatus.isConnected -> stringResource(R.string.dash_hint_not_connected)
        connectionStatus.kwp2000 -> stringResource(R.string.dash_hint_kwp2000)
        connectionStatus.mode == ConnectionMode.MOCK -> stringResource(R.string.dash_hint_mock)
        // On a real connection with every field reporting, the early return means the card is not
        // drawn at all.
        missingLabels.isEmpty() -> return
        // Zero live fields gives the stale hint if data arrived at some earlier point, and the
        // no-data hint if it never did.
        liveFieldCount == 0 && everHadLiveData -> stringResource(R.string.dash_hint_stale)
        liveFieldCount == 0 -> stringResource(R.string.dash_hint_no_data)
        else -> stringResource(
            R.string.dash_hint_missing,
            missingLabels.joinToString(", ")
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(darkSurface)
            .border(1.dp, darkBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(
            text = message,
            color = when {
                // MOCK is tested first, so a mock connection is cyan even when connected. Any
                // other connected state, including the KWP2000 hint, is amber, and a disconnected
                // state uses the secondary text colour.
                connectionStatus.mode == ConnectionMode.MOCK -> accentCyan
                connectionStatus.isConnected -> accentAmber
                else -> textSecondary
            },
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
