package org.lanbetec.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Admin: rejecting an application with a reason. Its own class (and JVM): its dialog has a text field. */
class AdminRejectTest : JobTest() {
    @Test fun ownerRejectsAVerificationWithAReason() {
        val ann = register("ann"); val bob = register("bob")
        call(bob, "POST", "/verifications", JSONObject().put("statement", "原创画师，画了十年猫").put("images", JSONArray().put(uploadImage(bob))))
        launch(ann); tap("我的"); tap("管理后台"); tap("认证"); see("@bob")
        tap("驳回"); type("驳回理由", "画作太少"); tap("确认驳回"); see("暂无待处理申请")
        val mine = call(bob, "GET", "/verifications/mine").getJSONArray("list").getJSONObject(0)
        assertEquals("rejected", mine.getString("status")); assertEquals("画作太少", mine.getString("comment"))
    }
}
