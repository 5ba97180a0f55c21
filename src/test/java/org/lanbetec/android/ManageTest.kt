/*
 * Drives the settings, favourites, affiliations, verification, admin and image screens. Data is
 * seeded over REST before launch, and Prefs, Store and server state are checked after each step.
 * The settings test also flips global flags and the version advertised by TestHost.server, and
 * resets watermark and safe browsing at its end.
 */
package org.lanbetec.android

import android.app.Application
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanbetec.android.core.Prefs
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.lanbetec.android.stubs.GalleryServer
import org.lanbetec.android.ui.ImageStore
import org.lanbetec.android.ui.ogPalettes
import org.robolectric.Shadows.shadowOf

/** Settings, favourites, affiliations, verification, admin, images, back. */
class ManageTest : JobTest() {
    /**
     * Opens settings from the "我的" tab and waits for the "外观" section.
     */
    private fun openSettings() { tap("我的"); tapIcon("设置"); see("外观") }

    @Test fun settingsStyleDarkPaletteWatermarkSafeBrowseAndUpdate() {
        launch(register("ann")); openSettings()
        tap("Miuix"); tap("深色"); tap(ogPalettes[1].label)
        // Each choice lands in Prefs at once: style "miui", dark mode and the chosen palette's id.
        assertEquals(listOf("miui", "dark", ogPalettes[1].id), listOf(Prefs.style(), Prefs.dark(), Prefs.palette()))
        // The first two toggles turn the watermark on and safe browsing off, as the wait below
        // requires.
        rule.onAllNodes(isToggleable())[0].performClick(); rule.onAllNodes(isToggleable())[1].performClick()
        until { Store.watermark && !Prefs.safeBrowse() }
        rule.onAllNodes(isToggleable())[1].assertIsOff()
        var secure = 0
        rule.waitForIdle()
        // Reads the window flags of a freshly started activity; FLAG_SECURE must be among them.
        androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity { secure = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        }
        assertNotEquals(0, secure)
        // The stub server now reports version 6, so checking for updates offers it and opens its
        // APK link with ACTION_VIEW.
        TestHost.server.version = GalleryServer.Version(6, "alpha-6", "http://localhost/og-6.apk")
        tap("检查更新"); see("发现新版本 alpha-6")
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "http://localhost/og-6.apk"), listOf(started.action, started.dataString))
        Store.applyWatermark(false); Prefs.setSafeBrowse(true)
    }

    @Test fun favouritesListOpensTheWork() {
        val ann = register("ann"); val bob = register("bob")
        // Bob favourites ann's work over REST, so his list has one entry.
        call(bob, "POST", "/works/${publish(ann, "晚霞")}/favorite")
        launch(bob); tap("我的"); tap("收藏"); see("晚霞"); tap("晚霞"); see("晚霞 的正文")
    }

    @Test fun affiliationsCreateListAndDetail() {
        val ann = register("ann")
        launch(ann); openSettings(); tap("归属列表")
        tap("创建归属"); tap("创建"); see("归属名不能为空")
        type("归属名", "猫咪联盟"); tap("创建")
        see("归属已创建")
        val id = call(ann, "GET", "/affiliations").getJSONArray("list").getJSONObject(0).getString("id")
        publish(ann, "联盟画", { put("affiliationId", id) })
        tap("猫咪联盟"); see("联盟画")
    }

    @Test fun verificationFormChecksApplyAndMyApplications() {
        register("ann"); val bob = register("bob")
        launch(bob); tap("我的"); tap("认证申请")
        // A statement under ten characters is refused first; the next type appends to it, so the
        // field is found by its current text "我画猫".
        type("说明", "我画猫"); tap("提交认证申请"); see("说明至少 10 个字")
        type("我画猫", "，原创十年，不用 AI"); tap("提交认证申请"); see("至少提交一张原创画作")
        // gone waits for the upload to finish before submitting.
        tap("添加画作"); pickImage(); gone("上传中")
        tap("提交认证申请"); see("已提交，等待画廊主审核")
        see("我的申请记录"); see("审核中")
    }

    @Test fun adminReviewsReportsUsersAndAnnouncements() {
        val ann = register("ann"); val bob = register("bob"); val carl = register("carl")
        call(bob, "POST", "/verifications", JSONObject().put("statement", "原创画师，画了十年猫").put("images", JSONArray().put(uploadImage(bob))))
        val w = publish(bob, "可疑画")
        call(carl, "POST", "/works/$w/report", JSONObject().put("reason", "抄袭"))
        launch(ann); tap("我的"); tap("管理后台"); see("待处理举报", true)
        tap("认证"); see("@bob"); tap("通过"); see("暂无待处理申请")
        assertTrue(call(ann, "GET", "/users/bob").getJSONObject("user").getBoolean("verified"))
        tap("举报"); see("理由：抄袭"); tap("下架作品"); see("暂无新举报")
        assertEquals("removed", call(ann, "GET", "/works/$w").getJSONObject("work").getString("status"))
        tap("用户"); type("搜 UID", "carl"); tap("搜索"); see("@carl")
        tap("封禁"); see("@carl · 已封禁")
        tap("删号"); tap("删除"); see("已删除")
        // Three accounts were registered; deleting carl leaves two.
        assertEquals(2, call(ann, "GET", "/admin/stats").getInt("users"))
        tap("公告"); type("公告内容", "闭馆维护"); tap("发布公告"); see("闭馆维护")
        tap("删除"); gone("闭馆维护")
        // After the announcement is deleted the server returns an empty body.
        assertEquals("", call(ann, "GET", "/announcements").getString("body"))
    }

    @Test fun imagesLoadByIdIntoTheCacheAndBackWalksTheStack() {
        val ann = register("ann")
        launch(ann); tap("发布"); tap("添加图片"); pickImage()
        type("标题", "一张图"); tap("发布", false); until { Store.route is Route.Main }
        val img = call(ann, "GET", "/works").getJSONArray("list").getJSONObject(0).getString("cover")
        tap("一张图"); until { ImageStore.cached(img) != null }
        // A substring tap on the author name opens the profile, a third screen on the stack.
        tap("ANN", true); see("@ann", true)
        // Each back pops one screen: profile to detail, detail to the first main tab, and then the
        // stack is empty.
        back(); assertTrue(Store.route is Route.Detail)
        back(); assertEquals(Route.Main(0), Store.route)
        back(); assertFalse(Store.stack.isNotEmpty())
    }
}
