// Stand-in for the company's HQ server (http://10.129.0.42/StockEase/) and the update server (https://updates.example/), which can't be had here.
package stubs.hq

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * HQ answers under /StockEase/, the update server at the root (/api/latest.php), on 127.0.0.1 only.
 * Users, products, offers and the update answer come from the data folder; bins, scans, sessions and
 * batches are kept in memory for as long as this object lives (a stop and start keeps them).
 */
class HqServer(port: Int = 0) {

    data class User(
        val id: Int,
        val username: String,
        val password: String,
        val full_name: String,
        val role: String,
        val stores: List<String>,
        val active: Boolean
    )

    data class LiveSession(
        val token: String,
        val userId: Int,
        val username: String,
        val deviceId: String,
        val deviceName: String,
        val issuedAt: OffsetDateTime,
        val expiresAt: OffsetDateTime
    )

    data class Bin(
        val binId: Int,
        val sessionId: Int,
        val stocktakeCode: String,
        val storeName: String,
        val binCode: String,
        val deviceId: String,
        val deviceName: String,
        val username: String,
        val closed: Boolean = false
    )

    data class Scan(
        val binId: Int,
        val barcode: String,
        val quantity: Int,
        val deviceId: String,
        val scannedBy: String,
        val scanUuid: String
    )

    data class BatchItem(
        val barcode: String,
        val name: String,
        val quantity: Int,
        val bin: String
    )

    data class Batch(
        val batchId: String,
        val stocktakeNo: String,
        val storeNo: String,
        val firstBin: String,
        val lastBin: String,
        val totalItems: Int,
        val totalQty: Int,
        val scannedBy: String,
        val deviceId: String,
        val deviceInfo: String,
        val items: List<BatchItem>
    )

    /** The update server's answer; field names are the JSON keys UpdateInfo reads. */
    data class LatestUpdate(
        val app_id: String,
        val version_code: Int,
        val version_name: String,
        val update_available: Boolean,
        val apk_url: String,
        val sha256: String,
        val message: String
    )

    private val gson = Gson()
    private val random = SecureRandom()
    private val dataDir = File(System.getProperty("stockease.hq.data", "stubs/hq/data"))

    private val users: List<User> =
        gson.fromJson(readData("users.json"), Array<User>::class.java).toList()
    private val offersFile: JsonObject = gson.fromJson(readData("offers.json"), JsonObject::class.java)
    private val products: JsonArray = gson.fromJson(readData("products.json"), JsonArray::class.java)

    /** What GET /api/latest.php answers; a test may replace it. */
    @Volatile
    var latest: LatestUpdate = gson.fromJson(readData("latest.json"), LatestUpdate::class.java)

    private val liveSessions = LinkedHashMap<String, LiveSession>()
    private val binList = ArrayList<Bin>()
    private val stocktakeSessions = LinkedHashMap<String, Int>()
    private val scanList = ArrayList<Scan>()
    private val batchList = ArrayList<Batch>()

    private var server: HttpServer? = null

    var port: Int = port
        private set

    val hqUrl: String get() = "http://127.0.0.1:$port/StockEase/"
    val updateUrl: String get() = "http://127.0.0.1:$port/"

    val sessions: List<LiveSession>
        get() = synchronized(this) {
            val now = OffsetDateTime.now(ZoneOffset.UTC)
            liveSessions.values.filter { it.expiresAt.isAfter(now) }
        }
    val bins: List<Bin> get() = synchronized(this) { binList.toList() }
    val scans: List<Scan> get() = synchronized(this) { scanList.toList() }
    val batches: List<Batch> get() = synchronized(this) { batchList.toList() }

    /** Starts listening on 127.0.0.1; after a stop it starts again on the same port. */
    @Synchronized
    fun start(): HqServer {
        if (server != null) return this
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, failure("Server error: ${e.message}"))
            } finally {
                exchange.close()
            }
        }
        http.start()
        port = http.address.port
        server = http
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Points the app at this server: sets stockease.hq.url and stockease.update.url. */
    fun setSystemProperties(): HqServer {
        System.setProperty("stockease.hq.url", hqUrl)
        System.setProperty("stockease.update.url", updateUrl)
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod

        val answer: Pair<Int, JsonElement> = when {
            method == "GET" && path == "/api/latest.php" -> 200 to gson.toJsonTree(latest)
            method == "GET" && path == "/StockEase/api/get_published_offers.php" -> publishedOffers()
            method == "GET" && path == "/StockEase/api/search_product.php" ->
                searchProduct(queryParam(exchange, "q"))
            method == "POST" -> {
                val body = readBody(exchange)
                when (path) {
                    "/StockEase/mobile_login.php" -> login(body)
                    "/StockEase/mobile_logout.php" -> logout(body)
                    "/StockEase/mobile_validate_session.php" -> validateSession(body)
                    "/StockEase/api/stocktake_create_or_get_bin.php" -> createOrGetBin(body)
                    "/StockEase/api/stocktake_save_item.php" -> saveItem(body)
                    "/StockEase/api/stocktake_close_bin.php" -> closeBin(body)
                    "/StockEase/api/stocktake_upload_batch.php" -> uploadBatch(body)
                    else -> 404 to failure("Not found")
                }
            }
            else -> 404 to failure("Not found")
        }

        respond(exchange, answer.first, answer.second)
    }

    private fun login(body: JsonObject): Pair<Int, JsonElement> {
        val username = text(body, "username")
        val password = text(body, "password")
        val deviceId = text(body, "device_id")

        if (username == null || password == null || deviceId == null) {
            return 422 to failure("username, password and device_id are required.")
        }

        val user = users.firstOrNull { it.username.equals(username, ignoreCase = true) }
        if (user == null || user.password != password) {
            return 401 to failure("Invalid username or password.")
        }
        if (!user.active) {
            return 403 to failure("This mobile account is not active.")
        }

        val now = OffsetDateTime.now(ZoneOffset.UTC).withNano(0)
        val session = LiveSession(
            token = newToken(),
            userId = user.id,
            username = user.username,
            deviceId = deviceId,
            deviceName = text(body, "device_name") ?: "",
            issuedAt = now,
            expiresAt = now.plusHours(SESSION_HOURS)
        )
        synchronized(this) { liveSessions[session.token] = session }

        val userJson = JsonObject().apply {
            addProperty("id", user.id)
            addProperty("username", user.username)
            addProperty("full_name", user.full_name)
            addProperty("role", user.role)
            add("stores", gson.toJsonTree(user.stores))
        }
        val sessionJson = JsonObject().apply {
            addProperty("token", session.token)
            addProperty("issued_at", time(session.issuedAt))
            addProperty("expires_at", time(session.expiresAt))
            addProperty("offline_grace_until", time(now.plusDays(OFFLINE_GRACE_DAYS)))
        }
        return 200 to success("Login successful.").apply {
            add("user", userJson)
            add("session", sessionJson)
        }
    }

    private fun logout(body: JsonObject): Pair<Int, JsonElement> {
        val token = text(body, "token")
        val removed = synchronized(this) { token?.let { liveSessions.remove(it) } }
        return if (removed != null) {
            200 to success("Logged out.")
        } else {
            401 to failure("Unknown session.")
        }
    }

    private fun validateSession(body: JsonObject): Pair<Int, JsonElement> {
        val token = text(body, "token")
        val now = OffsetDateTime.now(ZoneOffset.UTC).withNano(0)
        val session = synchronized(this) { token?.let { liveSessions[it] } }

        if (session == null || !session.expiresAt.isAfter(now)) {
            return 401 to failure("Session is not valid.")
        }

        val sessionJson = JsonObject().apply {
            addProperty("expires_at", time(session.expiresAt))
            addProperty("verified_at", time(now))
            addProperty("offline_grace_until", time(now.plusDays(OFFLINE_GRACE_DAYS)))
        }
        return 200 to success("Session is valid.").apply { add("session", sessionJson) }
    }

    private fun createOrGetBin(body: JsonObject): Pair<Int, JsonElement> {
        val stocktakeCode = text(body, "stocktake_code")
        val storeName = text(body, "store_name")
        val binCode = text(body, "bin_code")

        if (stocktakeCode == null || storeName == null || binCode == null) {
            return 422 to failure("stocktake_code, store_name and bin_code are required.")
        }

        val (bin, created) = synchronized(this) {
            val existing = binList.firstOrNull {
                it.stocktakeCode == stocktakeCode && it.storeName == storeName && it.binCode == binCode
            }
            if (existing != null) {
                existing to false
            } else {
                val sessionId = stocktakeSessions.getOrPut("$stocktakeCode|$storeName") {
                    stocktakeSessions.size + 1
                }
                val bin = Bin(
                    binId = binList.size + 1,
                    sessionId = sessionId,
                    stocktakeCode = stocktakeCode,
                    storeName = storeName,
                    binCode = binCode,
                    deviceId = text(body, "device_id") ?: "",
                    deviceName = text(body, "device_name") ?: "",
                    username = text(body, "username") ?: ""
                )
                binList.add(bin)
                bin to true
            }
        }

        return 200 to success(if (created) "Bin created." else "Bin already exists.").apply {
            addProperty("session_id", bin.sessionId)
            addProperty("bin_id", bin.binId)
        }
    }

    private fun saveItem(body: JsonObject): Pair<Int, JsonElement> {
        val binId = int(body, "bin_id")
        val barcode = text(body, "barcode")
        val quantity = int(body, "quantity")

        if (binId == null || barcode == null || quantity == null) {
            return 422 to failure("bin_id, barcode and quantity are required.")
        }

        val scanUuid = text(body, "scan_uuid") ?: ""

        return synchronized(this) {
            when {
                binList.none { it.binId == binId } -> 404 to failure("Unknown bin_id $binId.")
                scanUuid.isNotEmpty() && scanList.any { it.scanUuid == scanUuid } ->
                    200 to success("Scan already recorded.")
                else -> {
                    scanList.add(
                        Scan(
                            binId = binId,
                            barcode = barcode,
                            quantity = quantity,
                            deviceId = text(body, "device_id") ?: "",
                            scannedBy = text(body, "scanned_by") ?: "",
                            scanUuid = scanUuid
                        )
                    )
                    200 to success("Scan saved.")
                }
            }
        }
    }

    private fun closeBin(body: JsonObject): Pair<Int, JsonElement> {
        val binId = int(body, "bin_id") ?: return 422 to failure("bin_id is required.")

        return synchronized(this) {
            val index = binList.indexOfFirst { it.binId == binId }
            if (index < 0) {
                404 to failure("Unknown bin_id $binId.")
            } else {
                binList[index] = binList[index].copy(closed = true)
                200 to success("Bin closed.")
            }
        }
    }

    private fun uploadBatch(body: JsonObject): Pair<Int, JsonElement> {
        val items = body.get("items")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.map { gson.fromJson(it, BatchItem::class.java) }
            .orEmpty()

        if (items.isEmpty()) {
            return 422 to failure("The batch has no items.")
        }

        val batch = Batch(
            batchId = text(body, "batchId") ?: "",
            stocktakeNo = text(body, "stocktakeNo") ?: "",
            storeNo = text(body, "storeNo") ?: "",
            firstBin = text(body, "firstBin") ?: "",
            lastBin = text(body, "lastBin") ?: "",
            totalItems = int(body, "totalItems") ?: 0,
            totalQty = int(body, "totalQty") ?: 0,
            scannedBy = text(body, "scannedBy") ?: "",
            deviceId = text(body, "deviceId") ?: "",
            deviceInfo = text(body, "deviceInfo") ?: "",
            items = items
        )
        synchronized(this) { batchList.add(batch) }

        return 200 to success("Batch uploaded: ${items.size} items.")
    }

    private fun publishedOffers(): Pair<Int, JsonElement> {
        val offers = offersFile.getAsJsonArray("offers")
        return 200 to success("Published offers.").apply {
            add("version", offersFile.get("version"))
            addProperty("product_count", offers.size())
            add("published_at", offersFile.get("published_at"))
            add("offers", offers)
        }
    }

    private fun searchProduct(query: String): Pair<Int, JsonElement> {
        val q = query.trim()
        val matches = JsonArray()
        if (q.isNotEmpty()) {
            products.map { it.asJsonObject }
                .filter {
                    it.get("item_code")?.asString.equals(q, ignoreCase = true) ||
                        it.get("style")?.asString.equals(q, ignoreCase = true)
                }
                .forEach { matches.add(it) }
        }
        return 200 to matches
    }

    private fun readData(name: String): String = File(dataDir, name).readText()

    private fun readBody(exchange: HttpExchange): JsonObject {
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return try {
            gson.fromJson(raw, JsonElement::class.java)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        } catch (e: Exception) {
            JsonObject()
        }
    }

    private fun queryParam(exchange: HttpExchange, name: String): String {
        val query = exchange.requestURI.rawQuery ?: return ""
        return query.split("&")
            .map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            ?: ""
    }

    private fun respond(exchange: HttpExchange, code: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun text(body: JsonObject, name: String): String? {
        val value = body.get(name)
        if (value == null || !value.isJsonPrimitive) return null
        return value.asString.trim().ifEmpty { null }
    }

    private fun int(body: JsonObject, name: String): Int? {
        val value = body.get(name)
        if (value == null || !value.isJsonPrimitive) return null
        return value.asString.trim().toIntOrNull()
    }

    private fun success(message: String) = JsonObject().apply {
        addProperty("success", true)
        addProperty("message", message)
    }

    private fun failure(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("message", message)
    }

    private fun newToken(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun time(value: OffsetDateTime): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value)

    companion object {
        const val SESSION_HOURS = 12L
        const val OFFLINE_GRACE_DAYS = 7L
    }
}

/** Starts the stand-in on the port given (default 8080) and keeps it running. */
fun main(args: Array<String>) {
    val server = HqServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("HQ stand-in:     ${server.hqUrl}")
    println("Update stand-in: ${server.updateUrl}")
    println("Point the app at it with:")
    println("  -Dstockease.hq.url=${server.hqUrl} -Dstockease.update.url=${server.updateUrl}")
    Thread.currentThread().join()
}
