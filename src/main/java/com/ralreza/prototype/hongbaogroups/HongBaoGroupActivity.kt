/*
 * Screen that hosts HongBaoGroupFragment and builds it from the baseRoute provided by
 * BaseActivity. start serializes an optional route to bytes under the arg_base_route extra, then
 * launches the screen.
 */
package com.ralreza.prototype.hongbaogroups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoGroupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when restoring from saved state, because the fragment comes back with that
        // state.
        if (savedInstanceState == null) {
            addFragment(HongBaoGroupFragment.newInstance(baseRoute))
        }
    }

    companion object {
        fun start(context: Context, route: RouteProto.Route?) {
            val intent = Intent(context, HongBaoGroupActivity::class.java)
            route?.let {
                intent.putExtra("arg_base_route", it.toByteArray())
            }
            context.startActivity(intent)
        }
    }

}
