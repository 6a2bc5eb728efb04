/*
 * Stores a route as protobuf bytes under one Bundle key and reads it back for activities and
 * fragments; the base activity also adds fragments into the content view.
 */
package com.ralreza.prototype.ui.base

import android.os.Bundle
import android.support.v4.app.*
import android.widget.Toast
import com.ralreza.prototype.data.proto.RouteProto

open class BaseActivity : FragmentActivity() {

    val baseRoute get() = intent.extras.route()

    fun addFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
    }
}

/**
 * A missing bundle or key gives null.
 */
fun Bundle?.route() = this?.getByteArray("arg_base_route")?.let { RouteProto.Route.parseFrom(it) }

fun routeArguments(route: RouteProto.Route?) = Bundle().apply { putByteArray("arg_base_route", route?.toByteArray()) }

fun Fragment.toast(text: String?) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
