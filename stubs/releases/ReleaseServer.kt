/*
 * Stand-in for the public releases API that Updater and DriverCatalog read, which this machine
 * cannot reach: a small HTTP server on 127.0.0.1 that lists releases built from a folder and
 * serves their assets. Point the app at it with the system property zentavio.releasesApi.
 *
 * Folder layout: <root>/<owner>/<repo>/<tag>/ holds the release's asset files and a
 * release.properties file (name, notes, published as ISO-8601, draft, prerelease).
 *   GET /repos/<owner>/<repo>/releases[?per_page=N]  the releases, newest published first
 *   GET /download/<owner>/<repo>/<tag>/<asset>        the asset's bytes
 * Run alone: ReleaseServer <root> [port]
 */
package org.zentavio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Properties

class ReleaseServer(private val root: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The API address to hand to the app. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/repos/") { exchange -> try { list(exchange) } finally { exchange.close() } }
        server.createContext("/download/") { exchange -> try { download(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun list(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val repo = File(root, "${parts.getOrNull(1)}/${parts.getOrNull(2)}")
        if (parts.size != 4 || parts[3] != "releases" || !repo.isDirectory || parts[1].startsWith(".")) {
            return send(exchange, 404, """{"message":"Not Found"}""".toByteArray(), "application/json")
        }
        val perPage = Regex("per_page=(\\d+)").find(exchange.requestURI.query.orEmpty())?.groupValues?.get(1)?.toInt() ?: 30
        val releases = repo.listFiles().orEmpty().filter { it.isDirectory }
            .map { it to Properties().apply { File(it, "release.properties").takeIf(File::isFile)?.reader()?.use(::load) } }
            .sortedByDescending { (_, meta) -> meta.getProperty("published", "") }
            .take(perPage)
        val json = releases.joinToString(",", "[", "]") { (dir, meta) ->
            val assets = dir.listFiles().orEmpty().filter { it.isFile && it.name != "release.properties" }
                .sortedBy { it.name }
                .joinToString(",", "[", "]") { asset ->
                    """{"name":${quote(asset.name)},"size":${asset.length()},""" +
                        """"browser_download_url":${quote("$url/download/${parts[1]}/${parts[2]}/${dir.name}/${asset.name}")}}"""
                }
            """{"tag_name":${quote(dir.name)},"name":${quote(meta.getProperty("name", ""))},""" +
                """"body":${quote(meta.getProperty("notes", ""))},""" +
                """"published_at":${meta.getProperty("published")?.let(::quote) ?: "null"},""" +
                """"draft":${meta.getProperty("draft", "false").toBoolean()},""" +
                """"prerelease":${meta.getProperty("prerelease", "false").toBoolean()},"assets":$assets}"""
        }
        send(exchange, 200, json.toByteArray(), "application/json")
    }

    private fun download(exchange: HttpExchange) {
        val relative = exchange.requestURI.path.removePrefix("/download/")
        val file = File(root, relative)
        if (relative.split('/').any { it == ".." } || !file.isFile) {
            return send(exchange, 404, "Not Found".toByteArray(), "text/plain")
        }
        send(exchange, 200, file.readBytes(), "application/octet-stream")
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = ReleaseServer(File(args.getOrElse(0) { "." }), args.getOrNull(1)?.toInt() ?: 0)
    println("releases API on ${server.url}")
}
