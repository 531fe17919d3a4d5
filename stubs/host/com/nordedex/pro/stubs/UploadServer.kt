// Stands in for the vendor's diagnostic upload server: a small HTTP server on 127.0.0.1 at the port and
// path of the app's endpoint setting (R.string.diag_upload_endpoint). It stores each dump it accepts as
// <session id>.json in the directory it is given and answers each request from what it received:
// 200 stored, 400 for a dump without id or log (or not JSON), 500 when it cannot store it.
package com.nordedex.pro.stubs

import com.nordedex.pro.AppRes
import com.nordedex.pro.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject

object UploadServer {
    private var server: HttpServer? = null

    @Synchronized
    fun start(dir: File) {
        stop()
        val url = URL(AppRes.str(R.string.diag_upload_endpoint))
        server = HttpServer.create(InetSocketAddress("127.0.0.1", url.port), 0).apply {
            createContext(url.path) { ex ->
                val code = try {
                    val dump = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                    val id = dump.optString("id")
                    if (ex.requestMethod != "POST" || !id.matches(Regex("[\\w.-]+")) || dump.optString("log").isEmpty()) 400
                    else if (runCatching { File(dir, "$id.json").writeText(dump.toString()) }.isSuccess) 200
                    else 500
                } catch (e: Exception) {
                    400
                }
                ex.sendResponseHeaders(code, -1)
                ex.close()
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
