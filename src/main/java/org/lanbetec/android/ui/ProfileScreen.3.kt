package org.lanbetec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.User

@Composable
private fun Stat(label: String, value: Int) {
    Column(verticalArrangement = Arrangement.Top) {
        // The count is printed with plain toString, so 12500 shows as "12500", with no grouping or
        // abbreviation.
        OgText(value.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        OgText(label, style = MaterialTheme.typography.labelSmall, color = LocalOgColors.current.muted)
    }
}

@Composable
private fun Shortcut(label: String, icon: ImageVector, onClick: () -> Unit) {
    val c = LocalOgColors.current
    // Clip comes before background and clickable, so the fill and the press ripple both follow the
    // 12dp rounded corners. Padding comes after clickable, so the whole padded tile responds to
    // taps.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceHigh)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the label below supplies the text.
        Icon(icon, null, Modifier.size(18.dp), tint = c.onSurface)
        Spacer(Modifier.height(4.dp))
        OgText(label, style = MaterialTheme.typography.labelSmall, color = c.muted)
    }
}

// Follow action: only starts the follow request when no login prompt was needed.
private fun CoroutineScope.profileScreenLogin(u: User, isFollowingDelegate: MutableState<Boolean>, dirtyDelegate: MutableState<Boolean>) {
    if (Store.needLogin("关注画师")) return
    // The follow runs in the receiver scope and is cancelled along with that scope.
    launch { profileFollow(u, isFollowingDelegate, dirtyDelegate) }
}
