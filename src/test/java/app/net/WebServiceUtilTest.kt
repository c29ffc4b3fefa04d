/*
 * Tests WebServiceUtil's GET and POST helpers against local TestServers over HTTP and HTTPS. It
 * covers reading line by line, basic-auth challenges, error texts, JSON and gzip headers, and the
 * choice between internal and external URLs. Every result is a string, and failures come back as
 * text starting with Connection Error or Error rather than as exceptions.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpExchange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestServer
import testing.reply
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class WebServiceUtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun fetchUrlContentReadsTheLinesOverHttpAndHttps() {
        // Every line read gets a trailing line break, so one\ntwo comes back as one\ntwo\n.
        TestServer { it.reply(200, "one\ntwo") }.use {
            assertEquals("one\ntwo\n", WebServiceUtil.fetchUrlContent(context, it.url, null, null, true))
        }
        TestServer(https = true) { it.reply(200, "secure") }.use {
            assertEquals("secure\n", WebServiceUtil.fetchUrlContent(context, it.url, null, null, true))
        }
    }

    @Test
    fun fetchUrlContentAnswersTheBasicAuthChallenge() {
        // The header a basic-auth client sends for driver and secret; until the server sees it,
        // the server answers 401 with a challenge.
        val expected = "Basic " + Base64.getEncoder().encodeToString("driver:secret".toByteArray())
        val challenge = { it: HttpExchange ->
            if (it.requestHeaders.getFirst("Authorization") == expected) it.reply(200, "welcome")
            else it.reply(401, "no".toByteArray(), "WWW-Authenticate" to "Basic realm=\"matrix\"")
        }
        TestServer(handler = challenge).use {
            assertEquals("welcome\n", WebServiceUtil.fetchUrlContent(context, it.url, "driver", "secret", true))
        }
        // Credentials posted to one server answer no later challenge from another.
        TestServer { it.reply(200, "stored") }.use { WebServiceUtil.postData(context, it.url, "{}", "driver", "secret", true) }
        TestServer(handler = challenge).use {
            val answer = WebServiceUtil.fetchUrlContent(context, it.url, null, null, true)
            assertTrue(answer, answer.startsWith("Connection Error: "))
        }
    }

    @Test
    fun failuresGiveTheirErrorTexts() {
        val refused = WebServiceUtil.fetchUrlContent(context, "http://localhost:1/", null, null, true)
        // Nothing listens on port 1, so the connect fails and its exception message follows the
        // prefix.
        assertTrue(refused, refused.startsWith("Connection Error: Connection refused"))
        TestServer { it.reply(404, "") }.use {
            // A 404 on a post with credentials is reported as a bad username or password.
            assertEquals("Error: Invalid Username/Password", WebServiceUtil.postData(context, it.url, "{}", "a", "b", true))
        }
        // With no active network, both helpers answer the same fixed offline text, for HTTP and
        // HTTPS alike.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val offline = "Connection Error: There is no data connection.\nPlease check your wifi or cell connection."
        assertEquals(offline, WebServiceUtil.fetchUrlContent(context, "http://localhost:1/", null, null, true))
        assertEquals(offline, WebServiceUtil.postData(context, "https://localhost:1/", "{}", null, null, true))
    }

    @Test
    fun postDataSendsJsonOverHttp() {
        TestServer { it.reply(200, "{\"ok\":1}") }.use {
            assertEquals("{\"ok\":1}\n", WebServiceUtil.postData(context, it.url, "{\"id\":3}", null, null, true))
            val request = it.received.take()
            assertEquals("POST", request.method)
            // JSON must be named in both Accept and Content-type, and the body must arrive
            // unchanged.
            assertEquals(listOf("application/json"), request.headers["Accept"])
            assertEquals(listOf("application/json"), request.headers["Content-type"])
            assertEquals("{\"id\":3}", String(request.body))
        }
    }

    @Test
    fun postDataWithTimeoutGzipsBothWaysOverHttps() {
        // The answer is gzipped here and marked with Content-Encoding gzip, so the helper has to
        // inflate it before returning the text.
        val answer = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("{\"ok\":2}".toByteArray()) } }
        TestServer(https = true) { it.reply(200, answer.toByteArray(), "Content-Encoding" to "gzip") }.use {
            assertEquals("{\"ok\":2}\n", WebServiceUtil.postDataWithTimeout(context, it.url, "{\"id\":4}", null, null, true, 5000))
            val request = it.received.take()
            // The request body is sent gzipped as well, which is why it is inflated before the
            // comparison.
            assertEquals(listOf("gzip"), request.headers["Content-encoding"])
            assertEquals("{\"id\":4}", String(GZIPInputStream(request.body.inputStream()).readBytes()))
        }
    }

    @Test
    fun resolveInternalUrlKeepsAnAnsweringIntranetHostElseGoesExternal() {
        // An intranet URL is kept when something on port 80 answers at all, even with 403.
        // Otherwise it is rewritten to the extranet host over https. URLs on other hosts pass
        // through unchanged.
        val url = "http://intranet.example/matrix/api"
        TestServer(port = 80) { it.reply(200, "inside") }.use {
            assertEquals(url, WebServiceUtil.resolveInternalUrl(context, url))
            assertEquals("inside\n", WebServiceUtil.fetchUrlContent(context, url, null, null, false))
        }
        TestServer(port = 80) { it.reply(403, "") }.use {
            assertEquals(url, WebServiceUtil.resolveInternalUrl(context, url))
        }
        assertEquals("https://extranet.example/matrix/api", WebServiceUtil.resolveInternalUrl(context, url))
        assertEquals("http://deployment.example/x", WebServiceUtil.resolveInternalUrl(context, "http://deployment.example/x"))
    }
}
