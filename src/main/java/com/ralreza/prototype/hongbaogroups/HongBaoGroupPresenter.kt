/*
 * Fetches the group list and queries a group's right through NetModel, then passes each outcome to
 * the attached view via YHandler. Each request keeps a Cancelable field that also acts as a busy
 * flag: it is set when the request is sent and cleared in handleMessage when the matching what
 * code arrives. Network callbacks only post to the handler, and only handleMessage calls the view.
 * attach must run first so that the handler calls back here.
 */
package com.ralreza.prototype.hongbaogroups

import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.network.Cancelable
import com.ralreza.prototype.network.NetCallback
import com.ralreza.prototype.network.NetModel

class HongBaoGroupPresenter(private val netModel: NetModel, private val handler: YHandler) : HongBaoGroupContact.Presenter {

    private var view: HongBaoGroupContact.View? = null
    private var getGroupCancelable: Cancelable? = null
    private var queryRightCancelable: Cancelable? = null

    override fun getGroupList() {
        // Repeat calls are dropped until handleMessage or detach clears the pending request.
        if (getGroupCancelable != null) return
        getGroupCancelable = netModel.send("hongBao/getGroupList", null, GetGroupListCallback())
    }

    override fun queryRight(group: HongBaoProto.HongBaoGroup) {
        // Uses the same guard as getGroupList: a second query while one is pending is ignored,
        // even for a different group.
        if (queryRightCancelable != null) return
        // The request carries only the group's id.
        val request = HongBaoProto.QiangWenHaoRequest.newBuilder().setId(group.id).build()
        queryRightCancelable = netModel.send("hongBao/qiangWenHao", request.toByteArray(), QueryRightCallback(group))
    }


    override fun attach(view: HongBaoGroupContact.View) {
        this.view = view
        handler.setCallback(this)
    }

    override fun detach() {
        handler.clear()
        getGroupCancelable?.cancel()
        queryRightCancelable?.cancel()
        // Set to null after cancelling so that a later attach can send new requests.
        getGroupCancelable = null
        queryRightCancelable = null
        view = null
    }

    override fun handleMessage(msg: Message) {
        // With no view, the message is dropped and its pending field stays set.
        if (view == null) return

        msg.let {
            when (it.what) {
                GetGroupList -> {
                    // An obj that is neither an Exception nor a List, such as null from
                    // onFailure(null), reaches no view callback, but the field is still cleared.
                    when (val result = it.obj) {
                        is Exception -> view!!.onGroupList(null, result)
                        is List<*> -> view!!.onGroupList(result as List<HongBaoProto.HongBaoGroup>, null)
                    }
                    getGroupCancelable = null
                }

                QueryRight -> {
                    when (val result = it.obj) {
                        is Exception -> view!!.onQueryRight(null, result)
                        is HongBaoProto.HongBaoGroup -> view!!.onQueryRight(result, null)
                    }
                    queryRightCancelable = null
                }
            }
        }
    }

    /**
     * Results go through handler.send and never straight to the view.
     */
    inner class GetGroupListCallback : NetCallback {
        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            // Only code 1 is parsed; any other code becomes an ApiException carrying code and msg.
            if (code == 1) {
                try {
                    val groups = ArrayList<HongBaoProto.HongBaoGroup>()
                    val groupList = HongBaoProto.HongBaoGroup.GroupList.parseFrom(data)
                    // This is the current time in whole seconds, and each group's stored
                    // expireTime becomes expireTime minus this value. For example, an expireTime
                    // 600 seconds ahead becomes 600.
                    val now = (System.currentTimeMillis() / 1000).toInt()
                    groupList.groupsList.forEach {
                        // 自己根据当前时间计算过期时间
                        val item = it.toBuilder().setExpireTime(it.expireTime - now).build()
                        groups.add(item)
                    }
                    handler.send(GetGroupList, groups)
                } catch (e: Exception) {
                    onFailure(e)
                }
            } else onFailure(ApiException(code, msg))
        }

        override fun onFailure(e: Exception?) {
            handler.send(GetGroupList, e)
        }
    }

    /**
     * Keeps the queried group so that the result is built from it.
     */
    inner class QueryRightCallback(private val group: HongBaoProto.HongBaoGroup) : NetCallback {
        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            when (code) {
                // Code 0 copies the response's right onto the group, code 1 returns the group as
                // sent, and any other code fails.
                0 -> {
                    val response = HongBaoProto.QiangWenHaoResponse.parseFrom(data)
                    handler.send(QueryRight, group.toBuilder().merge(response).build())
                }
                1 -> {
                    handler.send(QueryRight, group)
                }
                else -> {
                    onFailure(ApiException(code, msg))
                }
            }
        }

        override fun onFailure(e: Exception?) {
            handler.send(QueryRight, e)
        }
    }

    companion object {
        /**
         * These what codes tell handleMessage which request a message answers.
         */
        private const val GetGroupList = 1
        private const val QueryRight = 2
    }

}

/**
 * Copies only the response's right onto the builder and returns the builder.
 */
fun HongBaoProto.HongBaoGroup.Builder.merge(response: HongBaoProto.QiangWenHaoResponse) = setRight(response.right)
