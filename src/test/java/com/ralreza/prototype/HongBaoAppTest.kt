package com.ralreza.prototype

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.*
import android.widget.ListView
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.hongbaogroups.HongBaoGroupActivity
import com.ralreza.prototype.hongbaolist.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.HongBaoServer

@RunWith(RobolectricTestRunner::class)
class HongBaoAppTest {
    private val lucky = HongBaoGroup.newBuilder().setId(1).setExpireTime((System.currentTimeMillis() / 1000 + 600).toInt()).build()
    private val hongbaos = (1..3).map { HongBao.newBuilder().setId(it).setMoney(9).build() }.toMutableList()
    private val server = HongBaoServer(listOf(lucky, HongBaoGroup.getDefaultInstance()), mapOf(1 to hongbaos), 2)
    private val route = RouteProto.Route.newBuilder().setPath("home").build()
    private val app = RuntimeEnvironment.getApplication()
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screen get() = shadowOf(app).nextStartedActivity
    private lateinit var controller: ActivityController<out Activity>

    init {
        System.setProperty("hongbao.server", server.url)
    }

    @After
    fun stop() = server.stop()

    // Runs the main looper until the condition holds, for two seconds at most.
    private fun waitFor(condition: () -> Boolean = { false }): Boolean {
        repeat(100) {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
            if (condition()) return true
        }
        return false
    }

    private fun list(view: View): ListView = view as? ListView ?: list((view as ViewGroup).getChildAt(view.childCount - 1))

    private fun open(type: Class<out Activity>, intent: Intent?): ListView {
        controller = Robolectric.buildActivity(type, intent).setup()
        return list(controller.get().findViewById<View>(android.R.id.content)!!)
    }

    private fun groupList(intent: Intent?) = open(HongBaoGroupActivity::class.java, intent).also { assertTrue(waitFor { it.count == 2 }) }

    @Test
    fun launcherListsGroupsWithSecondsLeft() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertTrue((groupList(launcher).adapter.getItem(0) as HongBaoGroup).expireTime in 590..600)
        server.stop()
        open(HongBaoGroupActivity::class.java, launcher)
        assertTrue(waitFor { getTextOfLatestToast() != null })
    }

    @Test
    fun tapOpensListScreenWithRouteAndRight() {
        HongBaoGroupActivity.start(caller, route)
        val list = groupList(screen)
        list.performItemClick(null, 1, 0)
        assertTrue(waitFor { getTextOfLatestToast() == "The group has expired" })
        repeat(2) { list.performItemClick(null, 0, 0) }
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val intent = screen
        assertTrue(HongBaoGroup.parseFrom(intent.getByteArrayExtra(HongBaoListFragment.ARG_HONGBAO_GROUP)).right)
        assertEquals(route, Robolectric.buildActivity(HongBaoListActivity::class.java, intent).get().baseRoute)
        assertFalse(waitFor { screen != null })
    }

    private fun ids(list: ListView) = (0 until list.count).map { (list.adapter.getItem(it) as HongBao).id }

    private fun hongbaoList(): ListView {
        HongBaoListActivity.start(caller, route, lucky)
        return open(HongBaoListActivity::class.java, screen).also { assertTrue(waitFor { ids(it) == listOf(3, 2) }) }
    }

    private fun press(list: ListView, button: Int) = (list.parent as ViewGroup).getChildAt(button).performClick()

    @Test
    fun moreAppendsOlderPageAndLatestPutsNewestOnTop() {
        val list = hongbaoList()
        press(list, 0)
        assertTrue(waitFor { ids(list) == listOf(3, 2, 1) })
        hongbaos.add(HongBao.newBuilder().setId(4).build())
        press(list, 1)
        assertTrue(waitFor { ids(list) == listOf(4, 3, 2, 1) })
        press(list, 1)
        assertFalse(waitFor { ids(list) != listOf(4, 3, 2, 1) })
    }

    @Test
    fun grabShowsAmountThenRefusesRepeat() {
        val list = hongbaoList()
        list.performItemClick(null, 0, 0)
        assertTrue(waitFor { getTextOfLatestToast() == "Got 5" })
        list.performItemClick(null, 0, 0)
        assertTrue(waitFor { getTextOfLatestToast() == "Already grabbed" })
    }

    @Test
    fun leavingDropsLateResults() {
        hongbaoList().performItemClick(null, 0, 0)
        controller.destroy()
        assertFalse(waitFor { getTextOfLatestToast() != null })
    }
}
