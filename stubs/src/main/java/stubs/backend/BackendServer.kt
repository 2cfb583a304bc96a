// Stand-in for the app's backend (https://backend.example/api/) and its availability check
// (HEAD https://functions.example/api/isAvailable): a small HTTP server on 127.0.0.1, on a port
// chosen at start, that serves every endpoint of the app's Retrofit services under /api/ from data
// it keeps in memory (see Backend). Callers are known by the Firebase Auth stand-in's id token.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * start() binds 127.0.0.1 on a free port and returns the origin ("http://127.0.0.1:PORT"); the app
 * uses origin + "/api/". stop() closes it; the kept data goes with the instance.
 */
class BackendServer(catalogue: JsonObject = loadCatalogue()) {

    private val backend = Backend(catalogue)
    private val routes = backend.routes()
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var origin: String? = null
        private set

    /** Every request answered, as "METHOD path" (path under /api/), oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    @Synchronized
    fun start(): String {
        origin?.let { return it }
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val pool = Executors.newCachedThreadPool()
        httpServer.executor = pool
        httpServer.createContext("/api/") { exchange -> respond(exchange) }
        httpServer.start()
        server = httpServer
        executor = pool
        return "http://127.0.0.1:${httpServer.address.port}".also { origin = it }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        origin = null
    }

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            200 to dispatch(exchange)
        } catch (error: ApiError) {
            error.status to message(error.code)
        } catch (error: RuntimeException) {
            // Malformed input (a field of the wrong JSON type, a bad number) is the caller's fault.
            if (error is JsonParseException || error is IllegalStateException || error is IllegalArgumentException ||
                error is ClassCastException || error is UnsupportedOperationException
            ) 400 to message("ERROR_INVALID_FORMAT")
            else 500 to message(error.toString())
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): JsonElement {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/')
        val method = exchange.requestMethod
        requests.add("$method $path")
        if (path == "isAvailable" && (method == "HEAD" || method == "GET")) return JsonObject()
        val route = routes.firstOrNull { it.method == method && it.pattern.matches(path) }
            ?: throw ApiError(404, "NOT_FOUND")
        val caller = caller(exchange.requestHeaders.getFirst("Authorization"))
        val request = Request(
            caller = caller,
            params = route.pattern.matchEntire(path)!!.groupValues.drop(1),
            query = formFields(exchange.requestURI.rawQuery),
            body = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) },
        )
        return synchronized(backend) { route.handler(request) }
    }

    /** Reads the stand-in id token: "stub." + base64url of {"uid", "email", "email_verified", "exp", ...}. */
    private fun caller(authorization: String?): Caller {
        val unauthorized = ApiError(401, "Unauthorized")
        val token = authorization?.takeIf { it.startsWith("Bearer stub.") }?.removePrefix("Bearer stub.")
            ?: throw unauthorized
        val claims = try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(token), Charsets.UTF_8)).asJsonObject
        } catch (e: RuntimeException) {
            throw unauthorized
        }
        val uid = claims.str("uid")?.takeIf { it.isNotEmpty() } ?: throw unauthorized
        val expiry = claims.long("exp") ?: throw unauthorized
        if (expiry <= System.currentTimeMillis() / 1000) throw unauthorized
        return Caller(uid, claims.str("email"), claims.bool("email_verified") == true)
    }

    companion object {

        fun loadCatalogue(): JsonObject =
            BackendServer::class.java.getResourceAsStream("/backend/catalogue.json")!!.use {
                JsonParser.parseString(String(it.readBytes(), Charsets.UTF_8)).asJsonObject
            }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer()
            println("Backend stand-in at ${server.start()} (set -Dvitruve.server to this origin)")
        }
    }
}

/** The caller, as its id token names it. */
class Caller(val uid: String, val email: String?, val emailVerified: Boolean)

/** An error answered as the status and {"message": code}. */
class ApiError(val status: Int, val code: String) : RuntimeException(code)

class Request(val caller: Caller, val params: List<String>, val query: Map<String, String>, val body: String) {
    val uid get() = caller.uid

    /** The JSON body; an empty body reads as {}. */
    fun json(): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject

    fun form(): Map<String, String> = formFields(body)
}

class Route(val method: String, path: String, val handler: (Request) -> JsonElement) {
    // "exercises/{id}" matches one path segment per placeholder.
    val pattern = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)"))
}

fun message(code: String) = JsonObject().apply { addProperty("message", code) }

fun formFields(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore('=')
        val value = pair.substringAfter('=', "")
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }
