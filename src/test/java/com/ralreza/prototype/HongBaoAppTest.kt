/*
 * Drives the group screen and the list screen end to end against the local HongBaoServer, which
 * NetModel reaches through the hongbao.server property. Replies arrive on network threads and are
 * queued to the main looper, so each check polls with waitFor.
 */
package com.ralreza.prototype

import android.app.Activity
import android.os.Looper.getMainLooper
import android.widget.ListView
import com.ralreza.prototype.data.proto.*
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.hongbaogroups.HongBaoGroupActivity
import com.ralreza.prototype.hongbaolist.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.HongBaoServer

@RunWith(RobolectricTestRunner::class)
class HongBaoAppTest {
    /**
     * Expires ten minutes from now, so its remaining time falls within 590..600.
     */
    val lucky = HongBaoGroup.newBuilder().setId(1).setExpireTime((System.currentTimeMillis() / 1000 + 600).toInt()).build()
    val hongbaos = (1..3).map { HongBao.newBuilder().setId(it).setMoney(9).build() }.toMutableList()
    /**
     * The second group is the default instance, with id 0 and expiry 0, so it has already expired;
     * pages hold 2 packets.
     */
    val server = HongBaoServer(listOf(lucky, HongBaoGroup.getDefaultInstance()), mapOf(1 to hongbaos), 2)
    val app = RuntimeEnvironment.getApplication()

    /**
     * Polls up to 250 times at 20 ms, about 5 s in all, and runs queued main-looper work each time
     * so handler messages get delivered.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
            if (condition()) return
        }
        fail()
    }

    fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type, shadowOf(app).nextStartedActivity).setup()

    @Test
    fun groupScreenOpensListScreenThatPagesAndGrabs() {
        System.setProperty("hongbao.server", server.url)
        val route = RouteProto.Route.getDefaultInstance()
        HongBaoGroupActivity.start(Robolectric.buildActivity(Activity::class.java).setup().get(), route)
        val activity = open(HongBaoGroupActivity::class.java).get()
        val groups = { activity.findViewById<ListView>(android.R.id.list)!! }
        waitFor { groups().count == 2 }
        assertTrue((groups().adapter.getItem(0) as HongBaoGroup).expireTime in 590..600)
        groups().performItemClick(null, 1, 0)
        waitFor { getTextOfLatestToast() == "The group has expired" }
        groups().performItemClick(null, 0, 0)
        // Sleeps while the main looper is idle, which gives the reply time to be queued before the
        // fragment is detached.
        repeat(250) { if (shadowOf(getMainLooper()).isIdle) Thread.sleep(20) }
        // Detaching destroys the view, and the presenter's detach clears the queued reply, so no
        // screen opens.
        activity.supportFragmentManager.run { beginTransaction().detach(fragments[0]).attach(fragments[0]).commitNow() }
        shadowOf(getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedActivity())
        groups().performItemClick(null, 0, 0)
        waitFor { shadowOf(app).peekNextStartedActivity()?.let { HongBaoGroup.parseFrom(it.getByteArrayExtra(HongBaoListFragment.ARG_HONGBAO_GROUP)).right } == true }

        val screen = open(HongBaoListActivity::class.java).get()
        assertEquals(route, screen.baseRoute)
        val list = screen.findViewById<ListView>(android.R.id.list)!!
        // Skips the header at position 0 and the footer at the end.
        val ids = { (1 until list.count - 1).map { (list.getItemAtPosition(it) as HongBao).id } }
        waitFor { ids() == listOf(3, 2) }
        list.adapter.getView(list.count - 1, null, list).performClick()
        waitFor { ids() == listOf(3, 2, 1) }
        hongbaos.add(HongBao.newBuilder().setId(4).build())
        // Latest sends id 3, so packet 4 comes back and goes on top.
        list.adapter.getView(0, null, list).performClick()
        waitFor { ids() == listOf(4, 3, 2, 1) }
        list.performItemClick(null, 2, 0)
        // Position 2 is packet 3 with money 9, and half of 9 rounded up gives 5.
        waitFor { getTextOfLatestToast() == "Got 5" }
        list.performItemClick(null, 2, 0)
        waitFor { getTextOfLatestToast() == "Already grabbed" }
    }
}
