/*
 * Renders a keyword search screen: the text field and button feed doSearch, which hands the
 * keyword and four remembered result lists to SearchRunner on the IO dispatcher. On recomposition
 * the screen reads those lists and lays them out as sections for tags, affiliations, users and
 * works, and each section appears only when its list is non-empty. Until the searched flag turns
 * true, only a hint is shown below the field. A loading flag brackets each search, and any failure
 * becomes a toast.
 */
package org.lanbetec.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lanbetec.android.core.Affiliation
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.core.Tag
import org.lanbetec.android.core.User
import org.lanbetec.android.core.Work

@Composable
fun SearchScreen() {
    val colors = LocalOgColors.current
    // The scope is tied to this composition, so a search still running is cancelled when
    // SearchScreen leaves the screen.
    val scope = rememberCoroutineScope()

    // These are held with remember, so they survive recomposition but are rebuilt empty if the
    // composable is recreated.
    val kw = remember { mutableStateOf("") }
    val users = remember { mutableStateOf<List<User>>(emptyList()) }
    val works = remember { mutableStateOf<List<Work>>(emptyList()) }
    val tags = remember { mutableStateOf<List<Tag>>(emptyList()) }
    val affs = remember { mutableStateOf<List<Affiliation>>(emptyList()) }
    val searched = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }

    fun doSearch() {
        // A blank keyword, such as "   ", returns before loading is set, so no search starts.
        if (kw.value.isBlank()) return
        loading.value = true
        // Only the search moves to IO; the toast and the loading reset run back on the scope's own
        // dispatcher.
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // One request answers all four sections, and they are assigned together on
                    // Main, so the sections appear at once.
                    SearchRunner(kw, users, tags, affs, works, searched).search()
                }
            } catch (e: Throwable) {
                // Throwable is caught, so cancellation also lands here; a null message falls back
                // to the fixed text.
                Store.showToast(e.message ?: "搜索失败")
            }
            // This runs after both success and failure, because the catch block does not rethrow.
            loading.value = false
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OgTopBar(title = "搜索")
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                OgField(value = kw.value, onValueChange = { kw.value = it }, placeholder = "搜画作 / 画师 / 标签 / 归属", modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // The local function is passed by reference, so each click reads the current kw
                // value.
                OgButton(text = "搜索", onClick = ::doSearch, primary = true)
            }
        }

        // The return ends the outer Column content, so the result list is not composed at all.
        if (!searched.value) {
            Spacer(Modifier.height(16.dp))
            OgEmpty("试试搜索「蛋仔派对」「摸鱼」或者某个画师的 UID")
            return
        }

        // The bottom padding of 96dp is much larger than the 12dp at the top.
        LazyColumn(contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 96.dp)) {
            if (tags.value.isNotEmpty()) {
                item { SectionTitle("相关标签") }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Only the first eight tags fit in this one row, and a chip searches for
                        // its tag.
                        tags.value.take(8).forEach { t -> OgChip("#" + t.name) { kw.value = t.name; doSearch() } }
                    }
                }
            }
            if (affs.value.isNotEmpty()) {
                item { SectionTitle("相关归属") }
                // Lazy keys must be unique, so each affiliation id may appear only once in the
                // list.
                items(affs.value, key = { it.id }) { a -> AffiliationItem(a, colors) }
            }
            if (users.value.isNotEmpty()) {
                item { SectionTitle("画师") }
                items(users.value, key = { it.id }) { u -> UserItem(u, colors) }
            }
            if (works.value.isNotEmpty()) {
                // The header carries the count; for example, 12 works give a title ending in "
                // 12".
                item { SectionTitle("作品 " + works.value.size) }
                items(works.value, key = { it.id }) { w -> WorkCard(w) }
            }
            // The empty message shows only when all four lists are empty; a single tag is enough
            // to hide it.
            if (users.value.isEmpty() && works.value.isEmpty() && tags.value.isEmpty() && affs.value.isEmpty()) {
                item { OgEmpty("没有找到相关内容") }
            }
        }
    }
}
