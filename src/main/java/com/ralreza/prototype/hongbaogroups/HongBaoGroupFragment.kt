/*
 * Lists red-packet groups and opens a group's list screen once the presenter confirms access. The
 * presenter lasts as long as the fragment, but it is attached to each new view and detached when
 * that view is destroyed, so results arriving in between are dropped.
 */
package com.ralreza.prototype.hongbaogroups

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.*
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.*
import com.ralreza.prototype.data.proto.HongBaoProto.HongBaoGroup
import com.ralreza.prototype.hongbaolist.HongBaoListActivity
import com.ralreza.prototype.network.NetModel
import com.ralreza.prototype.ui.base.*

class HongBaoGroupFragment : ListFragment(), HongBaoGroupContact.View {

    private val presenter = HongBaoGroupPresenter(NetModel(), YHandler())
    private val adapter by lazy { ArrayAdapter<HongBaoGroup>(requireContext(), android.R.layout.simple_list_item_1) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listAdapter = adapter
        presenter.attach(this)
        presenter.getGroupList()
    }

    // There is no header view here, so the click position indexes the adapter directly.
    override fun onListItemClick(l: ListView, v: View?, position: Int, id: Long) = presenter.queryRight(adapter.getItem(position)!!)

    override fun onDestroyView() {
        // Detaching first drops queued results and cancels running requests before the view goes
        // away.
        presenter.detach()
        super.onDestroyView()
    }

    override fun onGroupList(groups: List<HongBaoGroup>?, exception: Exception?) {
        // A null list means the request failed, so the error is shown and the old rows stay.
        if (groups == null) return toast(exception?.message)
        adapter.clear()
        adapter.addAll(groups)
    }

    override fun onQueryRight(group: HongBaoGroup?, exception: Exception?) {
        if (group == null) return toast(exception?.message)
        // The route this fragment was created with is passed on to the next screen.
        HongBaoListActivity.start(requireContext(), arguments.route(), group)
    }

    companion object {
        fun newInstance(route: RouteProto.Route?) = HongBaoGroupFragment().apply { arguments = routeArguments(route) }
    }
}
