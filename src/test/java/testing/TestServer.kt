/*
 * Provides HTTP helpers for the tests. TestServer binds an HttpServer or HttpsServer to the
 * loopback address and records every request into received before its handler answers. reply
 * writes a status, headers and body, and waitFor pumps Robolectric's main looper while background
 * threads work.
 */
package testing

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.SSLContext

/** What a TestServer received. */
class Received(val method: String, val headers: Map<String, List<String>>, val body: ByteArray)

/** A server on 127.0.0.1 for tests: it records each request and lets the handler answer it. */
class TestServer(port: Int = 0, https: Boolean = false, val handler: (HttpExchange) -> Unit) : AutoCloseable {
    val received = LinkedBlockingQueue<Received>()
    /**
     * Port 0 lets the system pick a free port, and url reads back the port actually bound.
     */
    private val server: HttpServer = InetSocketAddress(InetAddress.getLoopbackAddress(), port).let {
        // The HTTPS variant uses the JVM's default SSLContext for its certificates.
        if (https) HttpsServer.create(it, 0).apply { httpsConfigurator = HttpsConfigurator(SSLContext.getDefault()) }
        else HttpServer.create(it, 0)
    }
    val url = "http${if (https) "s" else ""}://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            received.add(Received(exchange.requestMethod, HashMap(exchange.requestHeaders), exchange.requestBody.readBytes()))
            handler(exchange)
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun HttpExchange.reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
    headers.forEach { responseHeaders.add(it.first, it.second) }
    // For sendResponseHeaders, a length of 0 means chunked and -1 means no body, so an empty body
    // must pass -1.
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

fun HttpExchange.reply(code: Int, body: String) = reply(code, body.toByteArray())

/** Runs the main looper until the condition holds, while background work goes on. */
fun waitFor(condition: () -> Boolean) {
    // Fails with IllegalStateException after 20 seconds.
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeps 10 ms between checks so that worker threads can make progress.
        Thread.sleep(10)
    }
}
