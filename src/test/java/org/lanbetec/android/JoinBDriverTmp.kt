package org.lanbetec.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.lanbetec.android.core.Route
import org.lanbetec.android.core.Store
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class JoinBDriverTmp {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestHost.Fresh()).around(compose)

    private fun call(m: String, path: String, body: JSONObject?, tok: String?): JSONObject {
        val c = URL(System.getProperty("og.api") + path).openConnection() as HttpURLConnection
        c.requestMethod = m
        if (tok != null) c.setRequestProperty("Authorization", "Bearer $tok")
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val code = c.responseCode
        val t = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        if (code !in 200..299) error("$m $path -> $code $t")
        return JSONObject(t)
    }
    private fun reg(uid: String, name: String) = call("POST", "/auth/register", JSONObject().put("mode", "normal").put("uid", uid).put("name", name).put("password", "secret1"), null).getString("token")
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }; n.children.forEach(::walk) }
        compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }
    private fun waitText(t: String, ms: Long = 15_000) {
        try { compose.waitUntil(ms) { compose.onAllNodes(hasText(t, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { println("!! missing '$t'; on screen: ${texts()} toast=${Store.toast}"); throw e }
    }
    private fun waitGone(t: String, ms: Long = 15_000) {
        try { compose.waitUntil(ms) { compose.onAllNodes(hasText(t, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() } }
        catch (e: Throwable) { println("!! still there '$t'; on screen: ${texts()} toast=${Store.toast}"); throw e }
    }
    private fun click(t: String) { compose.onAllNodes(hasText(t) and hasClickAction())[0].performClick(); compose.waitForIdle() }
    private fun clickAt(t: String, i: Int) { compose.onAllNodes(hasText(t) and hasClickAction())[i].performClick(); compose.waitForIdle() }
    private fun type(m: SemanticsMatcher, v: String) { compose.onAllNodes(m)[0].performTextReplacement(v); compose.waitForIdle() }
    private fun go(r: Route) { compose.runOnUiThread { Store.navigate(r) }; compose.waitForIdle() }
    private fun login(tok: String) { compose.runOnUiThread { Store.applyToken(tok) }; runBlocking { Store.refreshMe() }; compose.waitForIdle() }
    private fun shot(name: String) {
        compose.waitForIdle()
        val decor = compose.activity.window.decorView
        compose.runOnUiThread {
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            File("/tmp/joinb-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $name: ${texts()}")
    }

    @Test fun drive() {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("搜索")).fetchSemanticsNodes().isNotEmpty() }
        val owner = reg("owner1", "画廊主人")
        val art = reg("artist2", "小画")
        val r3 = reg("rep3", "路人")
        val img = call("POST", "/images", JSONObject().put("mime", "image/png").put("data", png), art).getString("id")
        val img3 = call("POST", "/images", JSONObject().put("mime", "image/png").put("data", png), r3).getString("id")
        val w = call("POST", "/works", JSONObject().put("kind", "art").put("title", "星空之夜").put("body", "夜晚").put("images", JSONArray(listOf(img))), art).getJSONObject("work")
        call("POST", "/verifications", JSONObject().put("statement", "我是原创画师，画了很多年的画。").put("images", JSONArray(listOf(img))), art)
        call("POST", "/verifications", JSONObject().put("statement", "路人也会画画，十年原创经验。").put("images", JSONArray(listOf(img3))), r3)
        call("POST", "/works/${w.getString("id")}/report", JSONObject().put("reason", "涉嫌抄袭"), r3)
        val artId = call("GET", "/users/artist2", null, null).getJSONObject("user").getString("id")

        login(owner)
        // other's profile: works, follow
        go(Route.Profile(artId))
        waitText("星空之夜"); shot("profile-other")
        click("关注"); waitText("已关注")
        check(call("GET", "/users/$artId", null, owner).getBoolean("isFollowing"))
        waitText("粉丝")
        shot("profile-followed")
        click("已关注"); compose.waitUntil(10_000) { !call("GET", "/users/$artId", null, owner).getBoolean("isFollowing") }
        // open the work from the profile
        click("星空之夜"); compose.waitUntil(10_000) { Store.route is Route.Detail }
        check((Store.route as Route.Detail).workId == w.getString("id"))
        compose.runOnUiThread { Store.back() }
        // own profile
        go(Route.Profile("me")); waitText("管理后台"); shot("profile-me")
        check(texts().containsAll(listOf("收藏", "草稿", "通知", "认证申请", "编辑资料")))
        // edit profile
        click("编辑资料"); waitText("上传头像")
        type(hasSetTextAction() and hasText("画廊主人"), "新画廊主")
        shot("edit")
        click("保存"); compose.waitUntil(10_000) { Store.me?.name == "新画廊主" }
        check(call("GET", "/me", null, owner).getJSONObject("user").getString("name") == "新画廊主")
        // admin
        go(Route.Admin); waitText("待审核认证"); shot("admin-overview")
        click("认证"); waitText("我是原创画师"); shot("admin-verify")
        clickAt("通过", 1); waitGone("路人也会画画")
        click("用户"); waitText("@rep3")
        clickAt("删号", 0); waitText("删除账号"); shot("delete-dialog"); click("取消"); waitGone("删除账号")
        // (a text field in a dialog never idles under this host, so the dialog's request is called directly)
        val vid = call("GET", "/verifications", null, owner).getJSONArray("list").getJSONObject(0).getString("id")
        org.lanbetec.android.ui.rejectVerify(org.lanbetec.android.ui.VerifyRow(vid, "artist2", "小画", "", emptyList()), "作品不足")
        click("认证"); waitText("暂无待处理申请")
        check(call("GET", "/users/rep3", null, null).getJSONObject("user").getBoolean("verified"))
        // applicant sees the rejection
        login(art); go(Route.Verify); waitText("作品不足"); shot("verify-rejected")
        click("提交认证申请"); compose.waitUntil(5_000) { Store.toast != null }; println("toast: ${Store.toast}")
        login(owner); go(Route.Admin); waitText("待审核认证")
        click("举报"); waitText("星空之夜"); shot("admin-reports")
        click("下架作品"); waitText("暂无新举报")
        click("用户"); waitText("@artist2")
        type(hasSetTextAction(), "artist2"); click("搜索"); waitGone("@rep3")
        click("设为认证"); waitText("取消认证")
        click("封禁"); waitText("已封禁"); shot("admin-users")
        click("删号"); waitText("删除账号"); click("删除"); waitGone("@artist2")
        click("公告"); waitText("发布公告")
        type(hasSetTextAction(), "今晚维护"); click("发布公告"); waitText("今晚维护"); shot("admin-anns")
        check(call("GET", "/announcements", null, null).getString("body") == "今晚维护")
        click("删除"); waitGone("今晚维护")
        // affiliations
        go(Route.Affiliations(null)); waitText("还没有归属")
        click("创建归属"); waitText("归属名（如 蛋仔派对）")
        type(hasSetTextAction() and hasText("归属名（如 蛋仔派对）", substring = true), "蛋仔派对")
        click("创建"); waitGone("还没有归属"); shot("affiliations")
        click("蛋仔派对"); waitText("0 个作品"); shot("affiliation-detail")
        println("JOINB DRIVE OK")
    }
}
