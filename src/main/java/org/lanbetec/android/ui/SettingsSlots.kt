/*
 * Supplies ready-made composable lambdas for a settings screen: a picker column for interface
 * style, dark mode and palette, two switches, and fixed text labels. The picker and the watermark
 * switch read current values from Store during composition and pass each tap to the matching Store
 * apply call. The safe-browse switch keeps its own remembered copy of a Prefs value and writes
 * changes back to Prefs.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Store

internal val stylePaletteContent: @Composable ColumnScope.() -> Unit = {
    OgSettingRow("界面风格", "Material 3 或 Miuix", Icons.Filled.Palette)
    Row(Modifier.padding(start = 16.dp, bottom = 10.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
        // A chip shows as selected only when Store.style equals its exact key, and a tap passes
        // that same key to Store.applyStyle.
        OgChip("Material 3", Store.style == "md3", { Store.applyStyle("md3") })
        OgChip("Miuix", Store.style == "miui", { Store.applyStyle("miui") })
    }
    OgDivider()
    val dark = Store.dark
    OgSettingRow("深色模式", if (dark == "dark") "始终深色"
    else if (dark == "light") "始终浅色" else "跟随系统")
    Row(Modifier.padding(start = 16.dp, bottom = 10.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
        // The subtitle above shows the follow-system text for any value other than light or dark,
        // but this chip is selected only for exactly system.
        OgChip("跟随系统", Store.dark == "system", { Store.applyDark("system") })
        OgChip("浅色", Store.dark == "light", { Store.applyDark("light") })
        OgChip("深色", Store.dark == "dark", { Store.applyDark("dark") })
    }
    OgDivider()
    OgSettingRow("配色", ogPaletteOf(Store.paletteId).label, Icons.Filled.Palette)
    Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        // Palette chips laid out in rows of four
        for (row in ogPalettes.chunked(4)) {
            // With ten palettes, chunked(4) yields rows of 4, 4 and 2, and an empty ogPalettes
            // renders no rows.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (p in row) {
                    OgChip(p.label, Store.paletteId == p.id, { Store.applyPalette(p.id) })
                }
            }
        }
    }
}

/**
 * Shows Store.watermark and passes the toggled value straight to Store.applyWatermark.
 */
internal val watermarkSwitch: @Composable () -> Unit = {
    OgSwitch(Store.watermark, { Store.applyWatermark(it) })
}

internal val safeBrowseSwitch: @Composable () -> Unit = {
    // Prefs is not observable: the switch holds the value it shows, so a tap flips it at once.
    var on by remember { mutableStateOf(Prefs.safeBrowse()) }
    OgSwitch(on, { on = it; Prefs.setSafeBrowse(it) })
}

internal val emailPasswordText: @Composable () -> Unit = {
    Text("补邮箱与密码")
}

/**
 * The RowScope receiver lets these label lambdas be passed where row-scoped content is expected.
 */
internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("保存")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("取消")
}
