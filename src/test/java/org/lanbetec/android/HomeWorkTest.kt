/*
 * Seeds works, likes, polls, comments and affiliations through JobTest's REST helpers, then drives
 * the home feed, work detail, editor and drafts screens. Results are checked both on screen and on
 * the server. Each test registers its accounts and publishes before launch, so the first screen
 * already holds the seeded data. One test holds a paging request open with a process-wide
 * ProxySelector to race a tab switch against it.
 */
package org.lanbetec.android

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store

/** Home feed, work detail, publish and edit, drafts. */
class HomeWorkTest : JobTest() {
    @Test fun homeFeedTabsPagingStatsAndAnnouncement() {
        val ann = register("ann"); val bob = register("bob")
        // Ann's 24 works plus bob's two make 26, so the stat reads 26, the first page lists 20,
        // and one load-more reaches all 26.
        repeat(24) { publish(ann, "作品$it") }
        val hot = publish(bob, "热门画")
        call(ann, "POST", "/works/$hot/like")
        publish(bob, "血色", { put("warning", true) })
        call(ann, "POST", "/admin/announcements", JSONObject().put("body", "本周主题：猫"))
        launch(ann)
        see("本周主题：猫"); see("26"); see("共 20 篇")
        scrollTo("加载更多"); tap("加载更多")
        scrollTo("到底了"); see("到底了"); scrollTo("共 26 篇"); see("共 26 篇")
        // In the default order the later work "血色" sits above "热门画"; under "热门" the liked work
        // must move ahead of it.
        assertTrue(top("血色") < top("热门画"))
        tap("热门"); see("共 20 篇"); until { top("热门画") < top("血色") }
        // a load-more held on its way until the next tab has loaded: its page is dropped
        val gate = CountDownLatch(1); val proxies = ProxySelector.getDefault()
        // select is asked for each connection, so a request whose URI holds page=1 blocks until
        // the gate opens, while every other request goes direct.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> { if ("page=1" in uri.toString()) gate.await(); return listOf(Proxy.NO_PROXY) }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // Opening the gate and restoring the default selector in finally keeps later requests from
        // hanging on this selector even when a step throws.
        try { scrollTo("加载更多"); tap("加载更多"); scrollTo("共 20 篇"); tap("预警"); see("共 1 篇") }
        finally { gate.countDown(); ProxySelector.setDefault(proxies) }
        // The sleep gives the released page time to arrive; the warned tab must still show only
        // its one work.
        Thread.sleep(500); see("共 1 篇"); see("血色")
        tap("关注"); see("关注一些画师", true)
        // Once ann follows bob, marking the feed dirty makes the follow tab reload and list bob's
        // two works.
        call(ann, "POST", "/users/bob/follow"); Store.markFeedDirty()
        see("共 2 篇")
    }

    /**
     * Vertical position of the first node with exactly this text, used to compare list order.
     */
    private fun top(title: String) = see(title).fetchSemanticsNode().boundsInRoot.top

    @Test fun workDetailActionsAsAViewer() {
        val ann = register("ann"); val bob = register("bob")
        val w = publish(ann, "晚霞", {
            put("images", JSONArray().put(uploadImage(ann)))
            put("poll", JSONObject().put("question", "喜欢哪种").put("options", JSONArray().put("猫").put("狗")))
        })
        call(ann, "POST", "/works/$w/comments", JSONObject().put("body", "欢迎评论"))
        Store.applyWatermark(true)
        launch(bob)
        tap("晚霞"); see("投票 · 喜欢哪种")
        see(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.watermark_signature))
        tapIcon("点赞"); until { detail(bob, w).getBoolean("liked") }
        tapIcon("收藏"); until { detail(bob, w).getBoolean("faved") }
        tapIcon("转发"); see("已转发到动态")
        tap("猫 · 0 票"); see("猫 · 1 票")
        type("写评论…", "好看"); tapIcon("发送"); see("好看")
        // The reply field may not open on the first tap, so the tap is repeated until the field
        // exists.
        until { tap("回复"); rule.onAllNodes(androidx.compose.ui.test.hasText("写下回复…", true)).fetchSemanticsNodes().isNotEmpty() }
        type("写下回复…", "谢谢"); tapIcon("发送"); see("谢谢")
        tapIcon("举报"); type("举报理由", "抄袭"); tap("提交"); see("已提交举报", true)
        val d = call(bob, "GET", "/works/$w")
        assertEquals(1, d.getJSONObject("work").getInt("reposts"))
        // Three comments: ann's seeded one, bob's, and bob's reply to it.
        assertEquals(3, d.getJSONArray("comments").length())
        assertEquals(1, call(ann, "GET", "/admin/reports").getJSONArray("list").length())
        Store.applyWatermark(false)
    }

    private fun detail(token: String, id: String) = call(token, "GET", "/works/$id").getJSONObject("work")

    @Test fun ownerClosesPollEditsDeletesAndRelaysAreJoined() {
        val ann = register("ann"); val bob = register("bob")
        call(ann, "POST", "/affiliations", JSONObject().put("name", "猫咪联盟").put("intro", ""))
        val aff = call(ann, "GET", "/affiliations").getJSONArray("list").getJSONObject(0).getString("id")
        val poll = publish(ann, "选猫", {
            put("poll", JSONObject().put("question", "哪只").put("options", JSONArray().put("橘").put("黑"))); put("affiliationId", aff)
        })
        val relay = publish(ann, "接龙画", { put("relay", JSONObject().put("title", "一起画"));put("warning", true) })
        launch(bob)
        tap("接龙画"); see("此作品标记了预警内容"); tap("我已知晓，继续查看")
        // register names each account by its uid in upper case, hence "BOB".
        tap("参与接龙"); type("接龙内容", "我来"); tap("提交"); see("1. BOB @bob：我来")
        relaunch(ann)
        tap("选猫"); tap("结束投票"); see("已结束", true)
        // type appends to the field's current text, so the title becomes "选猫（改）".
        tapIcon("编辑"); see("编辑作品"); type("选猫", "（改）"); tap("不关联归属"); tap("保存")
        until { detail(ann, poll).getString("title").contains("（改）") }
        assertTrue(detail(ann, poll).isNull("affiliationId")); see("选猫（改）"); gone("猫咪联盟")
        tapIcon("删除"); tap("删除")
        until { Store.route is Route.Main }
        // Of ann's two works only the relay one is left after the delete.
        assertEquals(1, call(ann, "GET", "/works").getJSONArray("list").length())
        assertTrue(relay.isNotEmpty())
    }

    @Test fun publishWithImageTagsAndAffiliationThenDraftsList() {
        val ann = register("ann")
        call(ann, "POST", "/affiliations", JSONObject().put("name", "蛋仔派对").put("intro", ""))
        launch(ann)
        tap("发布"); see("发布作品")
        tap("发布", false); see("标题不能为空")
        // True once "上传中" cannot be found: each check while it is still shown returns false at
        // once. Its absence costs see its full wait before the thrown error turns into true.
        tap("添加图片"); pickImage(); until { runCatching { see("上传中"); false }.getOrDefault(true) }
        type("标题", "第一张"); type("正文", "画了一只猫")
        type("添加标签", "橘猫"); tap("添加"); see("橘猫 ×")
        tap("蛋仔派对")
        tap("存草稿"); see("已存草稿")
        tap("发布", false)
        see("共 1 篇")
        val w = call(ann, "GET", "/works").getJSONArray("list").getJSONObject(0)
        assertEquals("第一张", w.getString("title")); assertEquals(1, w.getJSONArray("images").length())
        assertEquals("橘猫", w.getJSONArray("tags").getJSONObject(0).getString("name"))
        assertEquals("蛋仔派对", w.getString("affiliationName"))
        // The saved draft is kept in Prefs under "drafts" as text that holds the title.
        assertTrue(Prefs.str("drafts").contains("第一张"))
        tap("我的"); tap("草稿"); see("第一张")
    }
}
