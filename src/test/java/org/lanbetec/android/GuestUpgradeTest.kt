/*
 * Walks one guest account through its life against the server. The account is registered from the
 * "游客注册" form and found again by the device login after logging out. It is then given an email and
 * password from settings, and the server's /auth/status must report hasPassword for the app's
 * current token.
 */
package org.lanbetec.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store

/** Guest accounts. Its own class (and JVM): after a dialog with text fields Robolectric keeps laying out. */
class GuestUpgradeTest : JobTest() {
    @Test fun guestRegistersLogsInByDeviceAndUpgrades() {
        register("owner")
        launch(); tap("我的"); tap("游客快捷登录（本机）")
        see("这台设备还没有游客账号", true)
        tap("注册"); tap("游客注册"); type("UID（", "guest1"); tap("注册并登录")
        until { Store.me?.uid == "guest1" }
        rule.onNodeWithContentDescription("设置").performClick(); tap("退出登录")
        until { Store.me == null }
        tap("我的"); tap("游客快捷登录（本机）")
        until { Store.me?.uid == "guest1" }
        rule.onNodeWithContentDescription("设置").performClick(); tap("补邮箱与密码")
        type("邮箱", "g@mail.test"); type("密码（", "secret1"); tap("保存")
        gone("补邮箱与密码")
        assertTrue(call(Api.token, "GET", "/auth/status").getBoolean("hasPassword"))
    }
}
