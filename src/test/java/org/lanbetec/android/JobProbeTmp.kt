package org.lanbetec.android

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class JobProbeTmp : JobTest() {
    private fun f(o: Any, cls: Class<*>, name: String): Any? = cls.getDeclaredField(name).apply { isAccessible = true }.get(o)

    @Test fun probe() {
        val g = register("guest1", "guest")
        launch(g)
        tap("我的")
        rule.onNodeWithContentDescription("设置").performClick(); rule.waitForIdle()
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        val env = f(rule, rule.javaClass, "environment")!!
        val envCls = Class.forName("androidx.compose.ui.test.AndroidComposeUiTestEnvironment")
        val idle = f(env, envCls, "composeIdlingResource")!!
        val idleCls = idle.javaClass
        val reg = f(env, envCls, "composeRootRegistry")!!
        val isIdle = idleCls.getMethod("isIdleNow")
        fun call(o: Any, m: String): Any? = o.javaClass.methods.first { it.name == m && it.parameterCount == 0 }.invoke(o)
        fun nodeInfo(n: Any): String {
            val mods = (call(n, "getModifierInfo") as List<*>).joinToString(",") { (call(it!!, "getModifier")!!).javaClass.simpleName }
            return "node=$n placed=${call(n, "isPlaced")} mp=${call(n, "getMeasurePending\$ui_release")} lp=${call(n, "getLayoutPending\$ui_release")} lmp=${call(n, "getLookaheadMeasurePending\$ui_release")} llp=${call(n, "getLookaheadLayoutPending\$ui_release")} depth=${call(n, "getDepth\$ui_release")} attached=${call(n, "isAttached")} mods=[$mods]"
        }
        fun nodes(view: android.view.View): String {
            val cls = Class.forName("androidx.compose.ui.platform.AndroidComposeView")
            val d = f(view, cls, "measureAndLayoutDelegate")!!
            val rel = f(d, d.javaClass, "relayoutNodes")!!
            val sb = StringBuilder()
            for (which in listOf("lookaheadSet", "set")) {
                val ds = f(rel, rel.javaClass, which)!!
                val ts = f(ds, ds.javaClass, "set") as Iterable<*>
                for (n in ts) {
                    sb.append("\n      [$which] ").append(nodeInfo(n!!))
                    var p = call(n, "getParent\$ui_release")
                    var k = 0
                    while (p != null && k < 12) { sb.append("\n         ^ ").append(nodeInfo(p)); p = call(p, "getParent\$ui_release"); k++ }
                }
            }
            val pp = f(d, d.javaClass, "postponedMeasureRequests")!!
            sb.append("\n      postponed size=" + call(pp, "getSize"))
            return sb.toString()
        }
        fun dump(tag: String) {
            val r = isIdle.invoke(idle)
            val fl = listOf("hadAwaitersOnMainClock", "hadSnapshotChanges", "hadRecomposerChanges", "hadPendingSetContent", "hadPendingMeasureLayout").joinToString { "$it=${f(idle, idleCls, it)}" }
            @Suppress("UNCHECKED_CAST")
            val roots = reg.javaClass.getMethod("getRegisteredComposeRoots").invoke(reg) as Set<ViewRootForTest>
            val rs = roots.joinToString("\n    ") { v ->
                val view = v.view
                "${view.javaClass.simpleName} pml=${v.hasPendingMeasureOrLayout} layoutReq=${view.isLayoutRequested} att=${view.isAttachedToWindow} vis=${view.visibility} size=${view.width}x${view.height} wf=${view.hasWindowFocus()} rootLR=${view.rootView.isLayoutRequested} rootsize=${view.rootView.width}x${view.rootView.height} softInput=${(view.rootView.layoutParams as? android.view.WindowManager.LayoutParams)?.softInputMode} ${if (v.hasPendingMeasureOrLayout) nodes(view) else ""}"
            }
            println("PROBE $tag idle=$r $fl\n    $rs")
        }
        dump("before")
        see("补邮箱与密码").performClick()
        for (i in 0 until 5) {
            rule.runOnUiThread { ShadowLooper.idleMainLooper(); dump("step$i") }
        }
        println("PROBE waiting")
        val t = runCatching { rule.waitForIdle() }
        println("PROBE waitForIdle -> $t")
        rule.runOnUiThread { dump("after") }
    }
}
