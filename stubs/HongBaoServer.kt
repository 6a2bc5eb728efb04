// Stand-in for the app's server, on 127.0.0.1.
package stubs

import com.google.protobuf.Message
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class HongBaoServer(val groups: List<HongBaoGroup>, val hongbaos: Map<Int, List<HongBao>>, val pageSize: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val grabbed = HashSet<Int>()
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/hongBao/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val reply = when (exchange.requestURI.path.removePrefix("/hongBao/")) {
                "getGroupList" -> reply(HongBaoGroup.GroupList.newBuilder().addAllGroups(groups).build())
                "qiangWenHao" -> qiangWenHao(QiangWenHaoRequest.parseFrom(body).id)
                "getList" -> HongBaoRequest.parseFrom(body).run { page(groupId, pageSize) { id == 0 || it.id < id } }
                "getLeast" -> HongBaoRequest.parseFrom(body).run { page(groupId, 1) { it.id > id } }
                "qiang" -> qiang(HongBaoRequest.parseFrom(body).id)
                else -> refuse("Unknown path")
            }
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { reply.build().writeTo(it) }
        }
        server.start()
    }

    private fun qiangWenHao(id: Int) =
        if (groups.first { it.id == id }.expireTime <= System.currentTimeMillis() / 1000) refuse("The group has expired")
        else reply(QiangWenHaoResponse.newBuilder().setRight(true).build(), 0)

    private fun page(groupId: Int, count: Int, filter: (HongBao) -> Boolean) = reply(HongBao.HongBaoList.newBuilder()
        .addAllHongbaos(hongbaos[groupId].orEmpty().sortedByDescending { it.id }.filter(filter).take(count)).build())

    private fun qiang(id: Int): Reply.Builder {
        val money = hongbaos.values.flatten().first { it.id == id }.money
        if (money == 0) return refuse("Emptied")
        if (!grabbed.add(id)) return refuse("Already grabbed")
        return reply(QiangHongBaoResponse.newBuilder().setMoney((money + 1) / 2).build())
    }

    private fun refuse(msg: String) = Reply.newBuilder().setCode(2).setMsg(msg)

    private fun reply(data: Message, code: Int = 1) = Reply.newBuilder().setCode(code).setData(data.toByteString())
}
