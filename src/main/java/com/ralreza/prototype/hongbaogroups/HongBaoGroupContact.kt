/*
 * Pairs the view and presenter contracts for the group screen. Each view callback gets either a
 * result or an exception, and the other argument is null.
 */
package com.ralreza.prototype.hongbaogroups

import com.ralreza.prototype.BasePresenter
import com.ralreza.prototype.BaseView
import com.ralreza.prototype.data.proto.HongBaoProto

interface HongBaoGroupContact {
    interface View : BaseView<Presenter> {
        fun onQueryRight(group: HongBaoProto.HongBaoGroup?, exception: Exception?)
        fun onGroupList(groups: List<HongBaoProto.HongBaoGroup>?, exception: Exception?)
    }

    interface Presenter : BasePresenter<View> {
        fun queryRight(group: HongBaoProto.HongBaoGroup)
        fun getGroupList()
    }
}
