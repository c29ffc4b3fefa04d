// Stand-in for the Matrix server that ConnectionTestActivity's testUrl points at, which can't be
// had here. It listens on 127.0.0.1 on the port it is given and answers every request with the
// JSON that model.ResponseModel reads: {"serverTime":"<its current UTC time>"}. Given "https" as
// well, it serves TLS with the JVM's key store (javax.net.ssl.keyStore).
package matrix

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLContext

object MatrixServer {

    fun start(port: Int, https: Boolean): HttpServer {
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
        val server = if (https) {
            HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(SSLContext.getDefault()) }
        } else {
            HttpServer.create(address, 0)
        }
        server.createContext("/") { exchange ->
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            val body = "{\"serverTime\":\"${format.format(Date())}\"}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args[0].toInt(), args.getOrNull(1) == "https")
        println("Matrix stand-in listening on ${server.address}")
    }
}
