// Stand-in for the app's server: answers the app's paths on 127.0.0.1 from the groups and hongbaos handed in.
package stubs

import com.google.protobuf.Message
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class HongBaoServer(val groups: List<HongBaoGroup>, val hongbaos: Map<Int, List<HongBao>>, val pageSize: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val granted = HashSet<Int>()
    private val grabbed = HashSet<Int>()
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/hongBao/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val reply = when (exchange.requestURI.path.removePrefix("/hongBao/")) {
                "getGroupList" -> reply(1, HongBaoGroup.GroupList.newBuilder().addAllGroups(groups).build())
                "qiangWenHao" -> qiangWenHao(QiangWenHaoRequest.parseFrom(body).id)
                "getList" -> HongBaoListRequest.parseFrom(body).run { page(groupId, pageSize) { id == 0 || it.id < id } }
                "getLeast" -> HongBaoListRequest.parseFrom(body).run { page(groupId, 1) { it.id > id } }
                "qiang" -> qiang(QiangHongBaoRequest.parseFrom(body).id)
                else -> refuse("Unknown path")
            }.toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun qiangWenHao(id: Int): Reply {
        val group = groups.find { it.id == id } ?: return refuse("No such group")
        if (group.expireTime <= System.currentTimeMillis() / 1000) return refuse("The group has expired")
        return if (granted.add(id)) reply(0, QiangWenHaoResponse.newBuilder().setRight(true).build()) else reply(1)
    }

    private fun page(groupId: Int, count: Int, filter: (HongBao) -> Boolean) = reply(1, HongBao.HongBaoList.newBuilder()
        .addAllHongbaos(hongbaos[groupId].orEmpty().sortedByDescending { it.id }.filter(filter).take(count)).build())

    // A grab takes half of the money, rounded up, once per hongbao.
    private fun qiang(id: Int): Reply {
        val hongbao = hongbaos.values.flatten().find { it.id == id } ?: return refuse("No such hongbao")
        if (hongbao.money == 0) return refuse("Emptied")
        if (!grabbed.add(id)) return refuse("Already grabbed")
        return reply(1, QiangHongBaoResponse.newBuilder().setMoney((hongbao.money + 1) / 2).build())
    }

    private fun refuse(msg: String) = Reply.newBuilder().setCode(2).setMsg(msg).build()

    private fun reply(code: Int, data: Message = Reply.getDefaultInstance()) = Reply.newBuilder().setCode(code).setData(data.toByteString()).build()
}
