package com.ralreza.prototype.hongbaolist

import android.os.Message
import com.google.protobuf.MessageLite
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.network.*

class HongBaoListPresenter(private val netModel: NetModel, private val lHandler: YHandler) : HongBaoListContact.Presenter {

    private var view: HongBaoListContact.View? = null
    private val cancelables = arrayOfNulls<Cancelable>(3)
    private var append = false
    private var oldestId = 0

    override fun getList(groupId: Int, refresh: Boolean) =
        send(GetList, "hongBao/getList", listRequest(groupId, if (refresh) 0 else oldestId)) { HongBao.HongBaoList.parseFrom(it).hongbaosList }
            .also { if (it == 0) append = !refresh }

    override fun getLeast(groupId: Int, leastId: Int) =
        send(GetLeast, "hongBao/getLeast", listRequest(groupId, leastId)) { HongBao.HongBaoList.parseFrom(it).hongbaosList.firstOrNull() }

    override fun qiang(hongbaoId: Int) =
        send(Qiang, "hongBao/qiang", QiangHongBaoRequest.newBuilder().setId(hongbaoId).build()) { QiangHongBaoResponse.parseFrom(it) }

    private fun listRequest(groupId: Int, id: Int) = HongBaoListRequest.newBuilder().setGroupId(groupId).setId(id).build()

    // One pending request of each kind; code 1 hands the parsed data to handleMessage, any other an ApiException.
    private fun send(what: Int, path: String, request: MessageLite, parse: (ByteArray?) -> Any?): Int {
        if (cancelables[what] != null) return -1
        cancelables[what] = netModel.send(path, request.toByteArray(), object : NetCallback {
            override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
                if (code == 1) lHandler.send(what, parse(data)) else onFailure(ApiException(code, msg))
            }

            override fun onFailure(e: Exception?) {
                lHandler.send(what, e)
            }
        })
        return 0
    }

    override fun attach(view: HongBaoListContact.View) {
        this.view = view
        lHandler.setCallback(this)
    }

    override fun detach() {
        lHandler.clear()
        cancelables.forEach { it?.cancel() }
    }

    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(msg: Message) {
        val exception = msg.obj as? Exception
        when (msg.what) {
            GetList -> (msg.obj as? List<HongBao>).let {
                oldestId = it?.lastOrNull()?.id ?: oldestId
                view?.onGetLList(append, it, exception)
            }
            GetLeast -> view?.onGetLeastHongBao(msg.obj as? HongBao, exception)
            Qiang -> view?.onQiangResult(msg.obj as? QiangHongBaoResponse, exception)
        }
        cancelables[msg.what] = null
    }

    companion object {
        private const val GetList = 0
        private const val GetLeast = 1
        private const val Qiang = 2
    }
}
