/*
 * Seeds accounts, follows, messages and likes over REST, then drives search, chat, notifications,
 * profiles and the profile editor. Each action is checked on the server. Where one label is on
 * both a tab and a button, tapButton picks the node with the Button role.
 */
package org.lanbetec.android

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanbetec.android.core.Store

/** Search, messages, notifications, profile, edit profile. */
class SocialTest : JobTest() {
    /**
     * Only nodes with exactly this text and the Button role match; the first one is clicked.
     */
    private fun tapButton(text: String) {
        rule.onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0].performClick()
        rule.waitForIdle()
    }

    @Test fun searchFindsWorksArtistsTagsAndAffiliations() {
        val ann = register("ann")
        call(ann, "POST", "/affiliations", JSONObject().put("name", "猫咪联盟").put("intro", "猫"))
        publish(ann, "橘猫日常")
        launch()
        tap("搜索"); type("搜画作", "猫"); tapButton("搜索")
        see("相关标签"); see("#猫"); see("猫咪联盟"); see("作品 1")
        tap("橘猫日常"); see("橘猫日常 的正文"); back()
        type("搜画作", "猫咪"); tapButton("搜索"); tap("猫咪联盟"); see("猫咪联盟"); back()
        type("搜画作", "ann"); tapButton("搜索"); see("画师"); tap("ANN"); see("@ann", true)
    }

    @Test fun messagesListChatTextImageAndPeerProfile() {
        val ann = register("ann"); val bob = register("bob")
        // Follows go both ways, so the chat header shows "互相关注".
        call(ann, "POST", "/users/bob/follow"); call(bob, "POST", "/users/ann/follow")
        call(bob, "POST", "/messages", JSONObject().put("to", call(bob, "GET", "/users/ann").getJSONObject("user").getString("id"))
            .put("kind", "text").put("body", "在吗"))
        launch(ann)
        tap("消息"); see("BOB"); see("1"); see("在吗")
        tap("BOB"); see("互相关注")
        type("发消息…", "你好"); tapIcon("发送"); see("你好")
        tapIcon("图片"); pickImage()
        // Three messages: bob's "在吗", ann's "你好" and the image, which must be the last in the
        // list.
        until { call(ann, "GET", "/messages?with=" + bobId(ann)).getJSONArray("list").length() == 3 }
        assertEquals("image", call(ann, "GET", "/messages?with=" + bobId(ann)).getJSONArray("list").getJSONObject(2).getString("kind"))
        tap("主页"); see("@bob", true)
    }

    private fun bobId(token: String) = call(token, "GET", "/users/bob").getJSONObject("user").getString("id")

    @Test fun notificationsListMarkReadAndOpenTheWork() {
        val ann = register("ann"); val bob = register("bob")
        call(bob, "POST", "/works/${publish(ann, "晚霞")}/like")
        launch(ann)
        // Bob's like gives ann one unread notification.
        until { Store.unread == 1 }
        tapIcon("通知"); see("赞了你"); see("BOB")
        // Opening the list must clear the count both in Store and on the server.
        until { Store.unread == 0 && call(ann, "GET", "/notifications").getInt("unread") == 0 }
        tap("赞了你"); see("晚霞 的正文")
    }

    @Test fun profileStatsWorksFollowAndShortcuts() {
        val ann = register("ann"); val bob = register("bob")
        publish(ann, "晚霞")
        launch(bob)
        tap("晚霞"); tap("ANN", true); see("@ann", true); see("晚霞")
        tapButton("关注"); see("已关注")
        // The follower count goes from 0 to 1 after the follow, and back to 0 after the unfollow
        // below.
        until { call(bob, "GET", "/users/ann").getJSONObject("user").getInt("followers") == 1 }
        see("粉丝"); tapButton("已关注"); gone("已关注")
        until { call(bob, "GET", "/users/ann").getJSONObject("user").getInt("followers") == 0 }
        // Bob no longer follows ann, so the chat warns that sending images needs a mutual follow.
        tap("私信"); see("发送图片需要互相关注")
        relaunch(ann); tap("我的"); see("管理后台"); see("收藏"); see("草稿"); see("认证申请")
        tap("晚霞"); see("晚霞 的正文")
    }

    @Test fun editProfileFieldsAvatarAndSave() {
        val ann = register("ann")
        launch(ann)
        tap("我的"); tap("编辑资料")
        // type appends, so the name field holding "ANN" becomes "ANN酱", which the server check
        // below looks for.
        type("ANN", "酱"); type("简介", "画猫的")
        tap("上传头像"); pickImage(); see("更换头像")
        // A green image gives the banner different bytes from the blue avatar.
        tap("上传主页背景"); pickImage(android.graphics.Color.GREEN); see("更换背景")
        tap("保存")
        // Polled until the bio has been saved before the other fields are read.
        until { call(ann, "GET", "/me").getJSONObject("user").optString("bio") == "画猫的" }
        val me = call(ann, "GET", "/me").getJSONObject("user")
        assertTrue(me.getString("name").contains("酱")); assertTrue(me.getString("avatar").isNotBlank())
        assertTrue(me.getString("banner").isNotBlank())
    }
}
