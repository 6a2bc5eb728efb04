/*
 * Defines the contract between the hongbao list screen and its presenter. The Presenter starts the
 * latest, list and qiang requests, and the View gets each outcome through a matching callback that
 * carries either a result or an Exception.
 */
package com.ralreza.prototype.hongbaolist

import com.ralreza.prototype.BasePresenter
import com.ralreza.prototype.BaseView
import com.ralreza.prototype.data.proto.HongBaoProto

interface HongBaoListContact {

    interface Presenter: BasePresenter<View> {

        fun getLatest(groupId: Int, latestId: Int): Int

        fun getList(groupId: Int, refresh: Boolean): Int

        fun qiang(hongbaoId: Int): Int
    }

    interface View : BaseView<Presenter> {

        fun onGetList(append: Boolean, hongBaoList: List<HongBaoProto.HongBao>?, exception: Exception?)

        fun onGetLatestHongBao(hongbao: HongBaoProto.HongBao?, exception: Exception?)

        fun onQiangResult(response: HongBaoProto.QiangHongBaoResponse?, exception: Exception?)
    }
}
