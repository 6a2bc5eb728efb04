/*
 * Sends three kinds of request through NetModel and gives each kind one slot in cancelables, so a
 * kind already in flight is refused. Replies and errors are posted through YHandler as what and
 * obj. That moves them to the main thread, where handleMessage passes them to the attached view
 * and frees the slot.
 */
package com.ralreza.prototype.hongbaolist

import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.network.*

class HongBaoListPresenter(private val netModel: NetModel, private val handler: YHandler) : HongBaoListContact.Presenter {

    private var view: HongBaoListContact.View? = null
    // Indexed by the codes GetList, GetLatest and Qiang, which run from 0 to 2.
    private val cancelables = arrayOfNulls<Cancelable>(3)
    private var append = false
    // Id of the last packet on the newest page, which More sends to fetch older ones.
    private var oldestId = 0

    // Returns -1 when a list request is pending; append changes only when a request is actually
    // sent.
    override fun getList(groupId: Int, refresh: Boolean) =
        send(GetList, "hongBao/getList", if (refresh) 0 else oldestId, groupId).also { if (it == 0) append = !refresh }

    override fun getLatest(groupId: Int, latestId: Int) = send(GetLatest, "hongBao/getLeast", latestId, groupId)

    override fun qiang(hongbaoId: Int) = send(Qiang, "hongBao/qiang", hongbaoId)

    private fun send(what: Int, path: String, id: Int, groupId: Int = 0): Int {
        if (cancelables[what] != null) return -1
        val request = HongBaoRequest.newBuilder().setId(id).setGroupId(groupId).build()
        cancelables[what] = netModel.send(path, request.toByteArray(), object : NetCallback {
            override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
                // Any code other than 1 becomes a failure that carries that code.
                if (code != 1) return onFailure(ApiException(code, msg))
                // Parsing runs on the network thread; only Qiang replies hold a
                // QiangHongBaoResponse.
                handler.send(what, if (what == Qiang) QiangHongBaoResponse.parseFrom(data) else HongBao.HongBaoList.parseFrom(data).hongbaosList)
            }

            override fun onFailure(e: Exception?) {
                handler.send(what, e)
            }
        })
        return 0
    }

    override fun attach(view: HongBaoListContact.View) {
        this.view = view
        handler.setCallback(this)
    }

    override fun detach() {
        // Clearing first drops replies that are already queued, and emptying the slots lets
        // requests run again after a later attach.
        handler.clear()
        cancelables.forEach { it?.cancel() }
        cancelables.fill(null)
        view = null
    }

    override fun handleMessage(msg: Message) {
        // obj is either the exception or the parsed payload, so one of these two casts gives null.
        val exception = msg.obj as? Exception
        val hongbaos = msg.obj as? List<HongBao>
        when (msg.what) {
            GetList -> {
                // For example, a page [3, 2] sets this to 2, so More asks for ids below 2; an
                // empty or failed page keeps the old value.
                oldestId = hongbaos?.lastOrNull()?.id ?: oldestId
                view?.onGetList(append, hongbaos, exception)
            }
            GetLatest -> view?.onGetLatestHongBao(hongbaos?.firstOrNull(), exception)
            Qiang -> view?.onQiangResult(msg.obj as? QiangHongBaoResponse, exception)
        }
        // The slot is freed even when no view is attached.
        cancelables[msg.what] = null
    }

    companion object {
        private const val GetList = 0
        private const val GetLatest = 1
        private const val Qiang = 2
    }
}
