/*
 * Shows one group's red packets, with a Latest header button, a More footer button and
 * grab-on-click, all forwarded to the presenter. Results come back through the View callbacks on
 * the main thread. The first load replaces the rows, More appends older pages, and Latest inserts
 * a newer packet at the top.
 */
package com.ralreza.prototype.hongbaolist

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.*
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.*
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.network.NetModel
import com.ralreza.prototype.ui.base.*
import java.io.Serializable

class HongBaoListFragment : ListFragment(), HongBaoListContact.View {

    private val presenter = HongBaoListPresenter(NetModel(), YHandler())
    private val adapter by lazy { ArrayAdapter<HongBao>(requireContext(), android.R.layout.simple_list_item_1) }
    /**
     * Parsed once, on first use, from the group bytes in the arguments.
     */
    private val groupId by lazy { HongBaoGroup.parseFrom(arguments!!.getByteArray(ARG_HONGBAO_GROUP)).id }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Asks for anything newer than the first row's id, or 0 when the list is empty; adapter
        // index 0 is the first packet, not the header.
        listView.addHeaderView(button("Latest") { presenter.getLatest(groupId, if (adapter.isEmpty) 0 else adapter.getItem(0)!!.id) })
        listView.addFooterView(button("More") { presenter.getList(groupId, false) })
        // Header and footer are added before the adapter is set, as older Android versions
        // require.
        listAdapter = adapter
        presenter.attach(this)
        presenter.getList(groupId, true)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(context).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    override fun onListItemClick(l: ListView, v: View?, position: Int, id: Long) {
        // List positions count the header, so reading through the ListView rather than the adapter
        // keeps position 2 on the second packet.
        presenter.qiang((l.getItemAtPosition(position) as HongBao).id)
    }

    override fun onDestroyView() {
        presenter.detach()
        super.onDestroyView()
    }

    override fun onGetList(append: Boolean, hongBaoList: List<HongBao>?, exception: Exception?) {
        if (hongBaoList == null) return toast(exception?.message)
        if (!append) adapter.clear()
        adapter.addAll(hongBaoList)
    }

    override fun onGetLatestHongBao(hongbao: HongBao?, exception: Exception?) {
        // No error and no packet means nothing newer exists.
        if (exception != null) toast(exception.message) else if (hongbao != null) adapter.insert(hongbao, 0)
    }

    override fun onQiangResult(response: QiangHongBaoResponse?, exception: Exception?) {
        toast(if (response == null) exception?.message else "Got ${response.money}")
    }

    companion object {
        const val ARG_HONGBAO_GROUP = "arg_hongbao_group"

        fun create(route: RouteProto.Route?, group: Serializable?) =
            HongBaoListFragment().apply { arguments = routeArguments(route).apply { putSerializable(ARG_HONGBAO_GROUP, group) } }
    }
}
