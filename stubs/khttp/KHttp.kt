// Stand-in for khttp, the HTTP client that MainActivity.syncWithServer calls (no registry serves
// it): only the members called, post(url) and the reply's text and jsonObject, handed on to
// java.net and org.json.
package khttp

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class Response(val text: String) {
    val jsonObject: JSONObject
        get() = JSONObject(text)
}

fun post(url: String): Response {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    try {
        // Error statuses throw IOException here; khttp returns their Response instead.
        return Response(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        connection.disconnect()
    }
}
