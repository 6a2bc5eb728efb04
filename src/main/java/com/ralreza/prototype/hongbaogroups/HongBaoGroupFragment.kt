package com.ralreza.prototype.hongbaogroups

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.*
import android.widget.*
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto.HongBaoGroup
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.hongbaolist.HongBaoListActivity
import com.ralreza.prototype.network.NetModel
import com.ralreza.prototype.ui.base.*

class HongBaoGroupFragment : Fragment(), HongBaoGroupContact.View {

    private lateinit var presenter: HongBaoGroupContact.Presenter
    private lateinit var adapter: ArrayAdapter<HongBaoGroup>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1)
        presenter = HongBaoGroupPresenter(NetModel(), YHandler())
        presenter.attach(this)
        presenter.getGroupList()
        return listView(adapter) { presenter.queryRight(adapter.getItem(it)!!) }
    }

    override fun onDestroyView() {
        presenter.detach()
        super.onDestroyView()
    }

    override fun onGroupList(groups: List<HongBaoGroup>?, exception: Exception?) {
        if (groups == null) return toast(exception?.message)
        adapter.clear()
        adapter.addAll(groups)
    }

    override fun onQueryRight(group: HongBaoGroup?, exception: Exception?) {
        if (group == null) return toast(exception?.message)
        HongBaoListActivity.start(requireContext(), arguments.route(), group)
    }

    companion object {
        fun newInstance(route: RouteProto.Route?) = HongBaoGroupFragment().apply { arguments = routeArguments(route) }
    }
}
