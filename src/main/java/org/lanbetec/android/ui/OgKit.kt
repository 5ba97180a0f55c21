/*
 * Builds the app's shared Compose pieces: thin wrappers over material3 buttons, chips, cards,
 * fields, bars and dialogs that take their colours from LocalOgColors and switch shape, fill and
 * border on whether LocalOgStyle is MIUI, plus a few ready-made list items and small helpers. Each
 * wrapper reads both locals at composition, so it picks up the palette only inside OgTheme and
 * otherwise falls back to those locals' defaults. Larger pieces such as UserItem, AffiliationItem
 * and OgStatsBanner are assembled from the smaller Og* ones. The helpers at the end toggle the
 * window's FLAG_SECURE, format a past timestamp as relative Chinese text and scroll a lazy list
 * back to the top.
 */
package org.lanbetec.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.lanbetec.android.core.Affiliation
import org.lanbetec.android.core.User

// ---------- Og* kit: small wrappers over material3 that read LocalOgColors and LocalOgStyle ----------

/** Fixed red for destructive actions, the same in every palette. */
val DangerRed: Color = Color(0xFFE5484D)

@Composable
private fun miui() = LocalOgStyle.current == OgStyle.MIUI

/** [size] is a font size in sp and wins over the style's. */
@Composable
fun OgText(
    text: String,
    modifier: Modifier? = null,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    textAlign: TextAlign? = null,
    size: Int? = null,
) {
    // A null modifier falls back to Modifier. A null size leaves fontSize Unspecified so the
    // style's size applies, while a given size wins: size = 12 gives 12.sp whatever the style
    // says.
    Text(
        text, modifier ?: Modifier, color = color, fontSize = size?.sp ?: TextUnit.Unspecified, fontWeight = fontWeight,
        textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style,
    )
}

/**
 * Filled tonal by default; [primary] fills with the primary colour, [ghost] is a text button,
 * [outlined] an outlined one; [danger] turns it red. [loading] shows a spinner and disables it.
 */
@Composable
fun OgButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    ghost: Boolean = false,
    small: Boolean = false,
    outlined: Boolean = false,
    danger: Boolean = false,
    loading: Boolean = false,
) {
    val c = LocalOgColors.current
    val miui = miui()
    // MD3 buttons are pills; MIUI uses rounded rectangles.
    val shape = if (miui) RoundedCornerShape(if (small) 12.dp else 16.dp) else CircleShape
    // Small buttons swap the material default padding for a tighter one and get a 32dp minimum
    // height, so they fit in dense rows.
    val pad = if (small) PaddingValues(horizontal = 12.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding
    val mod = if (small) modifier.heightIn(min = 32.dp) else modifier
    // The tint colours the text and border of ghost and outlined buttons; danger swaps the
    // palette's primary for its error colour.
    val tint = if (danger) c.error else c.primary
    // The spinner takes LocalContentColor, so it matches the text colour of whichever button
    // variant hosts it; the label stays on one line and ellipsizes.
    val label: @Composable RowScope.() -> Unit = {
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = if (small) 12.sp else 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // A loading button is disabled as well, so a second tap cannot fire onClick while the work is
    // still running.
    val on = enabled && !loading
    // The variant is chosen in the order ghost, outlined, filled, so ghost wins over outlined, and
    // primary only matters in the filled branch: ghost = true with primary = true still gives a
    // text button in the tint colour.
    when {
        ghost -> TextButton(onClick, mod, on, shape, ButtonDefaults.textButtonColors(contentColor = tint), contentPadding = pad, content = label)
        // The outlined border is the tint at 60% alpha.
        outlined -> OutlinedButton(
            onClick, mod, on, shape, ButtonDefaults.outlinedButtonColors(contentColor = tint),
            border = BorderStroke(1.dp, tint.copy(alpha = 0.6f)), contentPadding = pad, content = label,
        )
        else -> {
            // Danger is checked first: a solid error fill when primary is also set, otherwise a
            // 14% error wash with error text. Then primary gives a solid primary fill, MIUI gives
            // surfaceHighest with primary text, and MD3 falls back to the tonal primaryContainer.
            val (bg, fg) = when {
                danger -> if (primary) c.error to c.onPrimary else c.error.copy(alpha = 0.14f) to c.error
                primary -> c.primary to c.onPrimary
                miui -> c.surfaceHighest to c.primary
                else -> c.primaryContainer to c.onPrimaryContainer
            }
            Button(onClick, mod, on, shape, ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg), contentPadding = pad, content = label)
        }
    }
}

@Composable
fun OgIconButton(icon: ImageVector, description: String, tint: Color = Color.Unspecified, onClick: () -> Unit) {
    val c = LocalOgColors.current
    // An Unspecified tint falls back to onSurface through takeOrElse, so callers pass a colour
    // only to override it.
    IconButton(onClick) { Icon(icon, description, tint = tint.takeOrElse { c.onSurface }) }
}

/** MD3: a FilterChip; MIUI: a filled pill. */
@Composable
fun OgChip(text: String, selected: Boolean = false, onClick: () -> Unit) {
    val c = LocalOgColors.current
    // MIUI shows the selected state as a solid primary fill on a clickable Surface; MD3 uses a
    // FilterChip whose selected colours come from primaryContainer.
    if (miui()) {
        Surface(onClick = onClick, shape = CircleShape, color = if (selected) c.primary else c.surfaceHighest,
            contentColor = if (selected) c.onPrimary else c.onSurface) {
            Text(text, Modifier.padding(horizontal = 14.dp, vertical = 7.dp), style = MaterialTheme.typography.labelLarge)
        }
    } else {
        FilterChip(selected, onClick, { Text(text) }, colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = c.primaryContainer, selectedLabelColor = c.onPrimaryContainer, labelColor = c.onSurface))
    }
}

/** A small label on a tint of [color]. */
@Composable
fun OgTagChip(text: String, color: Color, icon: ImageVector? = null) {
    // The background is the given colour at 13% alpha and the text and icon use it at full
    // strength, so a single colour argument yields a readable tag.
    Row(
        Modifier.clip(RoundedCornerShape(if (miui()) 10.dp else 6.dp)).background(color.copy(alpha = 0.13f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(12.dp), tint = color); Spacer(Modifier.width(3.dp)) }
        Text(text, color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/**
 * MD3: a tonal card (surfaceHigh), bordered in [borderColor] when given, with [elevation] as shadow.
 * MIUI: a flat surface card, no border or shadow, corners 8dp rounder.
 */
@Composable
fun OgCard(
    modifier: Modifier = Modifier,
    radius: Dp = 16.dp,
    borderColor: Color? = null,
    elevation: Dp = 0.dp,
    pad: Dp = 12.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalOgColors.current
    val miui = miui()
    // With the default radius of 16dp, MIUI draws 24dp corners. The border is drawn only on MD3
    // and only when borderColor is given, at 25% alpha, and the shadow is dropped on MIUI.
    Surface(
        modifier,
        shape = RoundedCornerShape(if (miui) radius + 8.dp else radius),
        color = if (miui) c.surface else c.surfaceHigh,
        contentColor = c.onSurface,
        shadowElevation = if (miui) 0.dp else elevation,
        border = if (miui || borderColor == null) null else BorderStroke(1.dp, borderColor.copy(alpha = 0.25f)),
    ) {
        // The click modifier comes before the padding, so the padded area is part of the touch
        // target too; without onClick the column is not clickable at all.
        Column(Modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(pad), content = content)
    }
}

/** A full-width panel; MD3 draws a hairline border, MIUI is flat with larger corners. */
@Composable
fun OgSurface(modifier: Modifier = Modifier, color: Color = LocalOgColors.current.surface, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalOgColors.current
    val miui = miui()
    // The panel always fills the width, after whatever the caller's modifier sets; on MD3 its
    // hairline border is the outline colour at 45% alpha.
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(if (miui) 24.dp else 16.dp),
        color = color,
        contentColor = c.onSurface,
        border = if (miui) null else BorderStroke(1.dp, c.outline.copy(alpha = 0.45f)),
    ) { Column(Modifier.padding(12.dp), content = content) }
}

@Composable
fun OgField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    isPassword: Boolean = false,
) {
    val c = LocalOgColors.current
    val miui = miui()
    // minLines is forced to 1 for single-line fields, so a caller's minLines has effect only when
    // singleLine is false. isPassword both masks the text and asks for a password keyboard.
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = c.muted) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else minLines,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        shape = RoundedCornerShape(if (miui) 16.dp else 12.dp),
        // MIUI fields are filled and borderless until focused.
        colors = if (miui) OutlinedTextFieldDefaults.colors(
            unfocusedBorderColor = Color.Transparent, unfocusedContainerColor = c.surfaceHighest, focusedContainerColor = c.surfaceHighest,
        ) else OutlinedTextFieldDefaults.colors(unfocusedBorderColor = c.outline),
    )
}

@Composable
fun OgSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // No palette colours are passed here; the Switch takes its colours from MaterialTheme, which
    // OgTheme builds from the same palette.
    Switch(checked, onCheckedChange)
}

/** Pads the status bar; shows a back arrow when [onBack] is given and [actions] at the end. */
@Composable
fun OgTopBar(title: String, onBack: (() -> Unit)? = null, subtitle: String? = null, actions: @Composable () -> Unit = {}) {
    val c = LocalOgColors.current
    // The background comes before statusBarsPadding, so the bar colour also fills the area under
    // the status bar, while the 56dp minimum height applies to the row below it.
    Row(
        Modifier.fillMaxWidth().background(c.bg).statusBarsPadding().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a back action, a 12dp spacer keeps the title off the screen edge.
        if (onBack != null) IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = c.onBg) }
        else Spacer(Modifier.width(12.dp))
        // The title column takes the remaining width, so the actions stay at the end and a long
        // title ellipsizes instead of pushing them off screen.
        Column(Modifier.weight(1f)) {
            Text(
                title, color = c.onBg, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = if (miui()) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleLarge,
                fontWeight = if (miui()) FontWeight.Bold else FontWeight.Medium,
            )
            // A null or blank subtitle is left out entirely rather than drawn as an empty line.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = c.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
        actions()
    }
}

/** The tab at [accentIndex] is drawn as a filled primary button. Pads the navigation bar. */
@Composable
fun OgBottomBar(tabs: List<OgTab>, selected: Int, onSelect: (Int) -> Unit, accentIndex: Int = -1) {
    val c = LocalOgColors.current
    val miui = miui()
    // Zero tonal elevation keeps the container exactly the given surface colour, and the
    // navigation-bar insets pad it above the system bar.
    NavigationBar(containerColor = if (miui) c.surface else c.surfaceHigh, tonalElevation = 0.dp, windowInsets = WindowInsets.navigationBars) {
        // Selection compares indices, so a selected value outside the list highlights no tab, and
        // the default accentIndex of -1 matches no tab at all. On MIUI the indicator is
        // transparent, so only the icon and text colours show which tab is selected.
        tabs.forEachIndexed { i, t ->
            NavigationBarItem(
                selected = i == selected,
                onClick = { onSelect(i) },
                icon = {
                    if (i == accentIndex) Box(
                        Modifier.size(44.dp, 30.dp).clip(RoundedCornerShape(if (miui) 10.dp else 15.dp)).background(c.primary),
                        contentAlignment = Alignment.Center,
                    ) { Icon(t.icon, t.label, tint = c.onPrimary) }
                    else Icon(t.icon, t.label)
                },
                label = { Text(t.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = if (miui) c.primary else c.onPrimaryContainer, selectedTextColor = c.primary,
                    indicatorColor = if (miui) Color.Transparent else c.primaryContainer,
                    unselectedIconColor = c.muted, unselectedTextColor = c.muted,
                ),
            )
        }
    }
}

@Composable
fun OgDialog(title: String, message: String, confirmText: String = "确定", dismiss: String = "取消", onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val c = LocalOgColors.current
    // onDismissRequest is the same callback as the dismiss button, so tapping outside the dialog
    // or pressing back acts like cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onDismiss) { Text(dismiss) } },
        title = { Text(title) },
        text = { Text(message) },
        shape = RoundedCornerShape(if (miui()) 32.dp else 28.dp),
        containerColor = c.surface,
    )
}

/** Without [trailing], a clickable row ends in a chevron. */
@Composable
fun OgSettingRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = LocalOgColors.current
    // The row is clickable only when onClick is given.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon is a fixed 22dp in the primary colour, followed by a 14dp gap.
        if (icon != null) { Icon(icon, null, Modifier.size(22.dp), tint = c.primary); Spacer(Modifier.width(14.dp)) }
        Column(Modifier.weight(1f)) {
            Text(title, color = c.onSurface, style = MaterialTheme.typography.bodyLarge)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = c.muted, style = MaterialTheme.typography.labelSmall)
        }
        // A trailing slot replaces the chevron, so a row holding a switch shows no arrow; a row
        // with neither trailing nor onClick ends with nothing.
        if (trailing != null) { Spacer(Modifier.width(8.dp)); trailing() }
        else if (onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.muted)
    }
}

@Composable
fun OgDivider() {
    // The divider is the outline colour at 50% alpha.
    HorizontalDivider(color = LocalOgColors.current.outline.copy(alpha = 0.5f))
}

@Composable
fun OgLoading() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        // The spinner is 28dp in the primary colour, centred in a full-width box with 32dp
        // padding.
        CircularProgressIndicator(Modifier.size(28.dp), color = LocalOgColors.current.primary, strokeWidth = 3.dp)
    }
}

@Composable
fun OgEmpty(text: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp), contentAlignment = Alignment.Center) {
        OgText(text, style = MaterialTheme.typography.bodyMedium, color = LocalOgColors.current.muted, textAlign = TextAlign.Center)
    }
}

@Composable
fun SectionTitle(text: String) {
    // The typography style is passed positionally as OgText's third argument.
    OgText(text, Modifier.padding(horizontal = 8.dp, vertical = 8.dp), MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/** A circle with the image [url] (an image id) or, without one, the first letter of [name]. [size] is in dp. */
@Composable
fun OgAvatar(url: String?, size: Int = 40, name: String = "") {
    val c = LocalOgColors.current
    // The precedence is image id, then the first character of name, then a person icon. With the
    // default size of 40, the letter is 40 × 0.42 = 16.8sp and the icon is 24dp.
    Box(Modifier.size(size.dp).clip(CircleShape).background(c.primaryContainer), contentAlignment = Alignment.Center) {
        // The image is requested with maxDim = 400 whatever the avatar's size.
        if (!url.isNullOrBlank()) RemoteImage(url, Modifier.fillMaxSize(), maxDim = 400)
        else if (name.isNotBlank()) Text(name.take(1), color = c.onPrimaryContainer, fontSize = (size * 0.42).sp, fontWeight = FontWeight.Bold)
        else Icon(Icons.Filled.Person, null, Modifier.size((size * 0.6).dp), tint = c.onPrimaryContainer)
    }
}

/** A value over its label, in the surrounding content colour. */
@Composable
fun OgStatTile(value: String, label: String) {
    // Colours come from LocalContentColor rather than the palette, so the surrounding container
    // decides them; the label is drawn at 70% alpha.
    val fg = LocalContentColor.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = fg, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(label, color = fg.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
    }
}

/** [items] are value to label pairs, spread evenly over a primary-container band. */
@Composable
fun OgStatsBanner(items: List<Pair<String, String>>) {
    val c = LocalOgColors.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(if (miui()) 22.dp else 14.dp)).background(c.primaryContainer).padding(vertical = 12.dp),
    ) {
        // Setting the content colour to onPrimaryContainer here is what makes the tiles contrast
        // with the band.
        CompositionLocalProvider(LocalContentColor provides c.onPrimaryContainer) {
            // Each item gets an equal weight, so three items take a third of the width each; an
            // empty list leaves just the padded band.
            items.forEach { (v, l) -> Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { OgStatTile(v, l) } }
        }
    }
}

/** "[lead][highlight]" as a headline with the highlight in the primary colour, then [subtitle]. */
@Composable
fun OgHeroHeader(lead: String, highlight: String, subtitle: String, trailing: @Composable () -> Unit = {}) {
    val c = LocalOgColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Only the highlight span is recoloured; the lead keeps onBg.
            Text(
                buildAnnotatedString { append(lead); withStyle(SpanStyle(color = c.primary)) { append(highlight) } },
                color = c.onBg, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            OgText(subtitle, style = MaterialTheme.typography.bodySmall, color = c.muted)
        }
        trailing()
    }
}

/** 首页简介卡片 */
@Composable
fun HomeIntro() {
    val c = LocalOgColors.current
    // With radius 14dp, MIUI draws this card with 22dp corners, because OgCard adds 8dp.
    OgCard(Modifier.fillMaxWidth(), radius = 14.dp) {
        OgText("画师们的小画廊", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        OgText("把原创作品挂上来，也逛逛别人的画；喜欢就点赞、收藏、留言。禁止 AI 生图，血腥黄暴请标预警。",
            style = MaterialTheme.typography.bodySmall, color = c.muted)
    }
}

/** 画师条目：头像 + 名称/@uid，点击打开主页 */
@Composable
fun UserItem(u: User, colors: OgColors) {
    // The whole card is the click target, so tapping anywhere on it runs the action built for this
    // user.
    OgCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), onClick = ProfileNavAction(u)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OgAvatar(u.avatar, 40, u.name)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                OgText(u.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                OgText("@${u.uid}", style = MaterialTheme.typography.labelSmall, color = colors.muted, maxLines = 1)
            }
            // The tag appears only for verified users, and a blank badge falls back to a default
            // label.
            if (u.isVerified) OgTagChip(u.badge.ifBlank { "认证画师" }, colors.primary)
        }
    }
}

/** 归属条目：名称 + 简介 + 作品数，点击打开归属 */
@Composable
fun AffiliationItem(a: Affiliation, colors: OgColors) {
    OgCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), onClick = AffiliationNavAction(a)) {
        with(AffiliationDetails(a, colors)) { Content() }
        // The work count is drawn under the affiliation's details in the primary colour.
        OgText("${a.works} 篇作品", style = MaterialTheme.typography.labelSmall, color = colors.primary)
    }
}

/** Shown on the verification screen to a user who is already verified. */
@Composable
fun VerificationPendingHint() {
    OgText("你已经是认证画师，可以创建归属、发起投票和接龙，无需再次申请。",
        style = MaterialTheme.typography.bodySmall, color = LocalOgColors.current.muted)
}

// ---------- Helpers ----------

/** Sets FLAG_SECURE on the activity window while [enabled]; clears it when disabled or disposed. */
@Composable
fun SecureFlag(enabled: Boolean) {
    val context = LocalContext.current
    // Keyed on context and enabled, so a change disposes the old effect and runs this block again
    // with the new value.
    DisposableEffect(context, enabled) {
        // When no Activity is found the window is null, and every flag call below becomes a no-op
        // through the safe call.
        val window = context.findActivity()?.window
        if (enabled) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // On disposal the flag is cleared only if this instance had set it.
        onDispose { if (enabled) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity, and returns
 * null if the chain ends at some other Context.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Same as [relativeTime]. */
fun timeText(ms: Long): String = relativeTime(ms)

/** 刚刚 / N分钟前 / N小时前 / N天前, then the date; a non-positive time gives "". */
fun relativeTime(ms: Long): String {
    // A timestamp of zero or less counts as missing and gives an empty string.
    if (ms <= 0L) return ""
    // d is whole seconds since ms, clamped at zero, so a timestamp in the future reads as 刚刚. For
    // example, 90 s ago gives 1分钟前 and 5400 s ago gives 5400 / 3600 = 1小时前.
    val d = (System.currentTimeMillis() - ms).coerceAtLeast(0L) / 1000
    return when {
        d < 60 -> "刚刚"
        d < 3600 -> "${d / 60}分钟前"
        d < 86400 -> "${d / 3600}小时前"
        // Anything under 7 days is shown in whole days: 200000 s gives 200000 / 86400 = 2天前.
        d < 7 * 86400 -> "${d / 86400}天前"
        else -> {
            // Years are compared in the device's default time zone. The date drops the year only
            // when it falls in the current year.
            val sameYear = Calendar.getInstance().get(Calendar.YEAR) == Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.YEAR)
            SimpleDateFormat(if (sameYear) "M月d日" else "yyyy年M月d日", Locale.CHINA).format(Date(ms))
        }
    }
}

/**
 * A suspend function, so it has to be called from a coroutine, for example one from
 * rememberCoroutineScope; it animates rather than jumps to the first item.
 */
suspend fun scrollListToTop(state: LazyListState) = state.animateScrollToItem(0)
