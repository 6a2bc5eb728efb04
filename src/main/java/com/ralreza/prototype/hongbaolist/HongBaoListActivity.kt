/*
 * Opens a screen for one HongBaoGroup: start packs the group, and the route when given, into the
 * Intent as proto bytes. onCreate passes that group extra and baseRoute to
 * HongBaoListFragment.create.
 */
package com.ralreza.prototype.hongbaolist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoListActivity : BaseActivity() {

    companion object {
        fun start(context: Context, route: RouteProto.Route?, group: HongBaoProto.HongBaoGroup) {
            val intent = Intent(context, HongBaoListActivity::class.java)
            intent.putExtra(HongBaoListFragment.ARG_HONGBAO_GROUP, group.toByteArray())
            // A null route adds no route extra at all.
            route?.let {
                intent.putExtra("arg_base_route", route.toByteArray())
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is added only on first creation, because after recreation the framework
        // restores the existing fragment and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            addFragment(HongBaoListFragment.create(baseRoute, intent.getSerializableExtra(HongBaoListFragment.ARG_HONGBAO_GROUP)))
        }
    }
}
