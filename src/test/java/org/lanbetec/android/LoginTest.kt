package org.lanbetec.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanbetec.android.core.Api
import org.lanbetec.android.core.Store

/** Register, log out, log in. Its own class (and JVM), away from the dialogs of the start tests. */
class LoginTest : JobTest() {
    @Test fun registerLogOutAndLogInWithUidOrEmail() {
        launch(); tap("我的"); tap("注册")
        type("UID（", "ann"); type("画师名", "Ann"); type("邮箱", "ann@mail.test"); type("密码（", "secret1")
        tap("注册并登录")
        until { Store.me?.uid == "ann" }
        assertTrue(Store.me!!.isOwner) // the first account owns the gallery
        val work = publish(Api.token, "晚霞")
        rule.onNodeWithContentDescription("设置").performClick(); tap("退出登录")
        until { Store.me == null && Api.token.isEmpty() }
        call(register("bob"), "POST", "/works/$work/like")
        tap("我的"); type("UID 或邮箱", "ann@mail.test"); type("密码", "secret1")
        val dirty = Store.feedDirty
        tap("密码登录")
        // the bell's dot follows the account now signed in, and 我的's onLogged marks the feed dirty
        until { Store.me?.uid == "ann" && Store.unread == 1 && Store.feedDirty > dirty }
        rule.waitForIdle()
        assertFalse(Store.toast.orEmpty().contains("composition"))
    }
}
