/*
 * Stand-in for LorroTix's backend: a small working server for runs and tests, not the product's
 * server. It keeps its state in memory and does the real work: it checks the device signatures
 * against the registered public keys, stores users, messages and files (computing their size and
 * sha256), relays the control messages and the call media, and records what it would push through
 * Firebase (`pushes`) and the diagnostics it received (`diagnostics`), so a run can read them.
 *
 * REST under /api/v1 (JSON, "Authorization: Bearer <token>"): register, auth/challenge,
 * auth/verify, users, users/{id} (DELETE), me (PATCH), messages/{peerId}, client-capabilities,
 * push-id, diagnostics, app-version, attachments (+ /{id}, /{id}/preview); the update file at its
 * downloadPath. WebSockets: /api/v1/ws?token= (control, JSON) and
 * /api/v1/media?token=&callId=&kind= (binary frames, relayed to the other side of the call).
 *
 * Control messages, app -> server:
 *   chat.send {recipientId, body | attachmentId}   chat.edit {messageId, body}
 *   chat.delete {messageId} (for the sender only)  chat.read {peerId}
 *   call.invite {callId, recipientId, withVideo}   call.accept / call.decline / call.end {callId}
 *   call.video {callId}   call.camera {callId, enabled}   call.video-limit {callId, profile}
 * Server -> app:
 *   chat.message {message}   chat.edited {message}   chat.deleted {messageId, peerId}
 *   chat.read {readerId, readAt}   presence {userId, online, lastSeen}
 *   user.updated {user}   user.deleted {userId}   error {message}
 *   call.invite {callId, callerId, callerName, withVideo}; call.accept / call.decline / call.end /
 *   call.video / call.camera / call.video-limit relayed to the other side as sent.
 * Pushes (data maps as CallMessagingService reads them): "incoming-call" for a callee with no
 * control socket, "chat-message" (kind chat or missed-call) for a recipient with no control socket.
 *
 * Start: see README (`mvn -B -q test-compile exec:java ...`).
 */
package com.lorrotix.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    private val updateFile: File? = null,
    private val updateVersionCode: Int = 0,
    private val updateVersionName: String = "",
) : Dispatcher() {
    class User(
        val id: String,
        val deviceId: String,
        var name: String,
        var region: String,
        val publicKey: String,
        var fcmFid: String?,
        var mediaVersion: Int,
        var lastSeen: Long = System.currentTimeMillis(),
        var lastInteraction: Long = 0L,
    )

    class Message(
        val id: String,
        val senderId: String,
        val recipientId: String,
        var body: String,
        val createdAt: Long,
        val attachmentId: String? = null,
        val kind: String = "chat",
        val callId: String? = null,
        val callWithVideo: Boolean? = null,
        var editedAt: Long? = null,
        var readAt: Long? = null,
        val hiddenFor: MutableSet<String> = mutableSetOf(),
    )

    class Attachment(val id: String, val ownerId: String, val mimeType: String, val name: String, val bytes: ByteArray) {
        val sha256 = sha256(bytes)
        var preview: ByteArray? = null
    }

    class Call(val id: String, val callerId: String, val calleeId: String, val withVideo: Boolean, var accepted: Boolean = false)

    private class Peer(val userId: String, val socket: WebSocket)

    val users = LinkedHashMap<String, User>()
    val messages = ArrayList<Message>()
    val attachments = HashMap<String, Attachment>()
    val calls = HashMap<String, Call>()
    val diagnostics = CopyOnWriteArrayList<JSONObject>()
    val pushes = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val nonces = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val controls = HashMap<String, MutableList<WebSocket>>()
    private val media = HashMap<String, MutableList<Peer>>()
    private val random = SecureRandom()
    private val server = MockWebServer().apply { dispatcher = this@StubServer }

    val baseUrl: String
        get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): StubServer = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    fun stop() = server.close()

    fun isOnline(userId: String): Boolean = synchronized(this) { !controls[userId].isNullOrEmpty() }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try {
            route(request)
        } catch (error: HttpError) {
            json(error.status, JSONObject().put("error", error.message))
        } catch (error: org.json.JSONException) {
            json(400, JSONObject().put("error", "bad-json"))
        }
    }

    private class HttpError(val status: Int, message: String) : Exception(message)

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.encodedPath
        val method = request.method
        if (updateFile != null && method == "GET" && path == updatePath()) {
            return MockResponse.Builder().code(200).setHeader("Content-Type", "application/vnd.android.package-archive")
                .body(Buffer().write(updateFile.readBytes())).build()
        }
        val parts = path.removePrefix("/api/v1/").split('/')
        return when {
            method == "POST" && path == "/api/v1/register" -> register(body(request))
            method == "POST" && path == "/api/v1/auth/challenge" -> challenge(body(request))
            method == "POST" && path == "/api/v1/auth/verify" -> verify(body(request))
            method == "GET" && path == "/api/v1/app-version" -> appVersion()
            path == "/api/v1/ws" -> controlSocket(userFor(url.queryParameter("token")))
            path == "/api/v1/media" -> mediaSocket(userFor(url.queryParameter("token")), url.queryParameter("callId"), url.queryParameter("kind"))
            else -> {
                val me = userFor(request.headers["Authorization"]?.removePrefix("Bearer "))
                when {
                    method == "GET" && path == "/api/v1/users" -> json(200, JSONObject()
                        .put("me", person(me, me))
                        .put("users", JSONArray(users.values.filter { it.id != me.id }.map { person(it, me) })))
                    method == "DELETE" && parts[0] == "users" && parts.size == 2 -> deleteUser(me, parts[1])
                    method == "PATCH" && path == "/api/v1/me" -> updateProfile(me, body(request))
                    method == "GET" && parts[0] == "messages" && parts.size == 2 -> json(200, JSONObject().put("messages", JSONArray(
                        messages.filter { it.between(me.id, parts[1]) && me.id !in it.hiddenFor }.map(::messageJson)
                    )))
                    method == "POST" && path == "/api/v1/client-capabilities" -> {
                        me.mediaVersion = body(request).optInt("mediaVersion", me.mediaVersion)
                        json(200, JSONObject())
                    }
                    method == "POST" && path == "/api/v1/push-id" -> {
                        me.fcmFid = body(request).getString("fcmFid").takeIf { it.isNotBlank() }
                        json(200, JSONObject())
                    }
                    method == "POST" && path == "/api/v1/diagnostics" -> {
                        diagnostics.add(body(request).put("userId", me.id))
                        json(200, JSONObject())
                    }
                    method == "POST" && path == "/api/v1/attachments" -> uploadAttachment(me, request)
                    method == "POST" && parts[0] == "attachments" && parts.size == 3 && parts[2] == "preview" -> uploadPreview(me, parts[1], request)
                    method == "GET" && parts[0] == "attachments" && parts.size in 2..3 -> {
                        val attachment = attachments[parts[1]] ?: throw HttpError(404, "not-found")
                        val bytes = if (parts.size == 3) attachment.preview ?: throw HttpError(404, "not-found") else attachment.bytes
                        MockResponse.Builder().code(200).setHeader("Content-Type", attachment.mimeType).body(Buffer().write(bytes)).build()
                    }
                    else -> throw HttpError(404, "not-found")
                }
            }
        }
    }

    private fun register(body: JSONObject): MockResponse {
        val deviceId = body.getString("deviceId")
        val name = body.getString("name").trim()
        if (name.isBlank() || name.length > 40) throw HttpError(400, "Имя не может быть пустым")
        if (users.values.any { it.deviceId == deviceId }) throw HttpError(409, "Устройство уже зарегистрировано")
        val publicKey = body.getString("publicKey")
        runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))) }
            .getOrElse { throw HttpError(400, "Некорректный ключ") }
        val user = User(
            id = UUID.randomUUID().toString(),
            deviceId = deviceId,
            name = name,
            region = if (body.optString("region") == "rf") "rf" else "eu",
            publicKey = publicKey,
            fcmFid = body.optString("fcmFid").takeIf { !body.isNull("fcmFid") && it.isNotBlank() },
            mediaVersion = body.optInt("mediaVersion", 1),
        )
        users[user.id] = user
        broadcast(JSONObject().put("type", "user.updated").put("user", person(user, null)), except = user.id)
        return auth(user)
    }

    private fun challenge(body: JSONObject): MockResponse {
        val deviceId = body.getString("deviceId")
        if (users.values.none { it.deviceId == deviceId }) throw HttpError(404, "Устройство не найдено")
        val nonce = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        nonces[deviceId] = nonce
        return json(200, JSONObject().put("nonce", nonce))
    }

    private fun verify(body: JSONObject): MockResponse {
        val deviceId = body.getString("deviceId")
        val user = users.values.firstOrNull { it.deviceId == deviceId } ?: throw HttpError(404, "Устройство не найдено")
        val nonce = nonces.remove(deviceId) ?: throw HttpError(401, "Нет запроса на вход")
        val valid = runCatching {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(user.publicKey)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(nonce.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) throw HttpError(401, "Подпись не подходит")
        return auth(user)
    }

    private fun auth(user: User): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return json(200, JSONObject().put("token", token).put("user", person(user, user)))
    }

    private fun updateProfile(me: User, body: JSONObject): MockResponse {
        val name = body.getString("name").trim()
        if (name.isBlank() || name.length > 40) throw HttpError(400, "Имя не может быть пустым")
        me.name = name
        me.region = if (body.optString("region") == "rf") "rf" else "eu"
        broadcast(JSONObject().put("type", "user.updated").put("user", person(me, null)), except = me.id)
        return json(200, JSONObject().put("user", person(me, me)))
    }

    private fun deleteUser(me: User, id: String): MockResponse {
        val user = users[id] ?: throw HttpError(404, "Пользователь не найден")
        if (user.id == me.id) throw HttpError(400, "Нельзя удалить себя")
        if (isOnline(user.id)) throw HttpError(409, "Пользователь в сети")
        users.remove(user.id)
        tokens.values.removeAll { it == user.id }
        messages.removeAll { it.senderId == user.id || it.recipientId == user.id }
        attachments.values.removeAll { it.ownerId == user.id }
        broadcast(JSONObject().put("type", "user.deleted").put("userId", user.id))
        return json(200, JSONObject())
    }

    private fun appVersion(): MockResponse {
        val file = updateFile ?: throw HttpError(404, "Обновлений нет")
        val bytes = file.readBytes()
        return json(200, JSONObject()
            .put("versionCode", updateVersionCode)
            .put("versionName", updateVersionName)
            .put("downloadPath", updatePath())
            .put("sha256", sha256(bytes))
            .put("sizeBytes", bytes.size.toLong()))
    }

    private fun updatePath() = "/lorrotix-native-latest.apk"

    private fun uploadAttachment(me: User, request: RecordedRequest): MockResponse {
        val mimeType = request.headers["Content-Type"].orEmpty().substringBefore(';').trim().lowercase()
        if (mimeType !in ALLOWED_MEDIA_TYPES) throw HttpError(415, "Поддерживаются только фото и видео")
        val bytes = request.body?.toByteArray() ?: ByteArray(0)
        if (bytes.isEmpty() || bytes.size > MAX_ATTACHMENT_BYTES) throw HttpError(413, "Файл больше 100 МБ")
        val name = request.headers["X-File-Name-B64"]
            ?.let { runCatching { String(Base64.getUrlDecoder().decode(it), Charsets.UTF_8) }.getOrNull() }
            ?.take(120)?.ifBlank { null } ?: "file"
        val attachment = Attachment(UUID.randomUUID().toString(), me.id, mimeType, name, bytes)
        attachments[attachment.id] = attachment
        return json(200, JSONObject().put("attachment", attachmentJson(attachment)))
    }

    private fun uploadPreview(me: User, id: String, request: RecordedRequest): MockResponse {
        val attachment = attachments[id]?.takeIf { it.ownerId == me.id } ?: throw HttpError(404, "not-found")
        val bytes = request.body?.toByteArray() ?: ByteArray(0)
        val jpeg = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        if (!jpeg || bytes.size > MAX_PREVIEW_BYTES) throw HttpError(400, "Превью должно быть JPEG до 1 МБ")
        attachment.preview = bytes
        return json(200, JSONObject().put("attachment", attachmentJson(attachment)))
    }

    private fun controlSocket(me: User): MockResponse = MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) {
            val wasOnline = isOnline(me.id)
            controls.getOrPut(me.id) { mutableListOf() }.add(webSocket)
            if (!wasOnline) presence(me, true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubServer) {
            runCatching { control(me, JSONObject(text)) }.onFailure {
                webSocket.send(JSONObject().put("type", "error").put("message", it.message ?: "bad-request").toString())
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(this@StubServer) {
            val list = controls[me.id] ?: return
            if (list.remove(webSocket) && list.isEmpty()) {
                me.lastSeen = System.currentTimeMillis()
                presence(me, false)
            }
        }
    }).build()

    private fun control(me: User, json: JSONObject) {
        if (users[me.id] == null) return
        when (json.getString("type")) {
            "chat.send" -> {
                val recipient = users[json.getString("recipientId")] ?: throw HttpError(404, "Пользователь не найден")
                val attachmentId = json.optString("attachmentId").takeIf { it.isNotBlank() }
                val body = json.optString("body").trim().take(4_000)
                if (attachmentId == null && body.isBlank()) throw HttpError(400, "Пустое сообщение")
                if (attachmentId != null && attachments[attachmentId]?.ownerId != me.id) throw HttpError(404, "Вложение не найдено")
                deliver(Message(UUID.randomUUID().toString(), me.id, recipient.id, body, System.currentTimeMillis(), attachmentId), me)
            }
            "chat.edit" -> {
                val message = messages.firstOrNull { it.id == json.getString("messageId") && it.senderId == me.id }
                    ?: throw HttpError(404, "Сообщение не найдено")
                val body = json.getString("body").trim()
                if (body.isBlank() || message.attachmentId != null || message.kind != "chat") throw HttpError(400, "Нельзя изменить")
                message.body = body.take(4_000)
                message.editedAt = System.currentTimeMillis()
                val event = JSONObject().put("type", "chat.edited").put("message", messageJson(message))
                send(message.senderId, event)
                send(message.recipientId, event)
            }
            "chat.delete" -> {
                val message = messages.firstOrNull { it.id == json.getString("messageId") && (it.senderId == me.id || it.recipientId == me.id) }
                    ?: throw HttpError(404, "Сообщение не найдено")
                message.hiddenFor.add(me.id)
                val peerId = if (message.senderId == me.id) message.recipientId else message.senderId
                send(me.id, JSONObject().put("type", "chat.deleted").put("messageId", message.id).put("peerId", peerId))
            }
            "chat.read" -> {
                val peerId = json.getString("peerId")
                val now = System.currentTimeMillis()
                messages.filter { it.senderId == peerId && it.recipientId == me.id && it.readAt == null }.forEach { it.readAt = now }
                send(peerId, JSONObject().put("type", "chat.read").put("readerId", me.id).put("readAt", now))
            }
            "call.invite" -> {
                val callee = users[json.getString("recipientId")] ?: throw HttpError(404, "Пользователь не найден")
                val call = Call(json.getString("callId"), me.id, callee.id, json.optBoolean("withVideo", true))
                calls[call.id] = call
                if (isOnline(callee.id)) {
                    send(callee.id, JSONObject().put("type", "call.invite").put("callId", call.id).put("callerId", me.id)
                        .put("callerName", me.name).put("withVideo", call.withVideo))
                } else {
                    push(callee, mapOf("type" to "incoming-call", "callId" to call.id, "callerId" to me.id,
                        "callerName" to me.name, "withVideo" to call.withVideo.toString()))
                }
            }
            "call.accept", "call.decline", "call.end", "call.video", "call.camera", "call.video-limit" -> {
                val type = json.getString("type")
                val call = calls[json.getString("callId")] ?: return
                if (me.id != call.callerId && me.id != call.calleeId) return
                val other = if (me.id == call.callerId) call.calleeId else call.callerId
                send(other, json)
                when (type) {
                    "call.accept" -> call.accepted = true
                    "call.decline" -> calls.remove(call.id)
                    "call.end" -> {
                        calls.remove(call.id)
                        if (!call.accepted) {
                            users[call.calleeId]?.let { callee ->
                                deliver(Message(UUID.randomUUID().toString(), call.callerId, callee.id, "", System.currentTimeMillis(),
                                    kind = "missed-call", callId = call.id, callWithVideo = call.withVideo), me)
                            }
                        }
                    }
                }
            }
            else -> throw HttpError(400, "Неизвестный тип")
        }
    }

    private fun deliver(message: Message, sender: User) {
        messages.add(message)
        val now = System.currentTimeMillis()
        sender.lastInteraction = now
        users[message.recipientId]?.lastInteraction = now
        val event = JSONObject().put("type", "chat.message").put("message", messageJson(message))
        send(message.senderId, event)
        val recipient = users[message.recipientId] ?: return
        if (isOnline(recipient.id)) {
            send(recipient.id, event)
        } else {
            push(recipient, mapOf(
                "type" to "chat-message", "messageId" to message.id, "senderId" to message.senderId,
                "recipientId" to message.recipientId, "body" to message.body, "kind" to message.kind,
                "createdAt" to message.createdAt.toString(), "senderName" to sender.name,
            ) + listOfNotNull(message.callId?.let { "callId" to it }, message.callWithVideo?.let { "callWithVideo" to it.toString() }))
        }
    }

    private fun push(user: User, data: Map<String, String>) {
        user.fcmFid?.let { pushes.add(it to data) }
    }

    private fun mediaSocket(me: User, callId: String?, kind: String?): MockResponse {
        val call = calls[callId] ?: throw HttpError(404, "Звонок не найден")
        if (me.id != call.callerId && me.id != call.calleeId) throw HttpError(403, "Чужой звонок")
        if (kind != "audio" && kind != "video") throw HttpError(400, "Неизвестный канал")
        val key = "$callId/$kind"
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) {
                media.getOrPut(key) { mutableListOf() }.add(Peer(me.id, webSocket))
                Unit
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val others = synchronized(this@StubServer) { media[key].orEmpty().filter { it.userId != me.id } }
                others.forEach { it.socket.send(bytes) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) = synchronized(this@StubServer) {
                media[key]?.removeAll { it.socket === webSocket }
                Unit
            }
        }).build()
    }

    private fun presence(user: User, online: Boolean) =
        broadcast(JSONObject().put("type", "presence").put("userId", user.id).put("online", online).put("lastSeen", user.lastSeen), except = user.id)

    private fun broadcast(event: JSONObject, except: String? = null) =
        controls.keys.filter { it != except }.forEach { send(it, event) }

    private fun send(userId: String, event: JSONObject) {
        controls[userId]?.forEach { it.send(event.toString()) }
    }

    private fun userFor(token: String?): User =
        tokens[token.orEmpty()]?.let(users::get) ?: throw HttpError(401, "Нужен вход")

    private fun person(user: User, viewer: User?) = JSONObject()
        .put("id", user.id)
        .put("name", user.name)
        .put("region", user.region)
        .put("online", isOnline(user.id))
        .put("lastSeen", user.lastSeen)
        .put("lastInteraction", user.lastInteraction)
        .put("unreadCount", if (viewer == null) 0 else messages.count {
            it.senderId == user.id && it.recipientId == viewer.id && it.readAt == null && viewer.id !in it.hiddenFor
        })
        .put("mediaVersion", user.mediaVersion)

    private fun messageJson(message: Message) = JSONObject()
        .put("id", message.id)
        .put("senderId", message.senderId)
        .put("recipientId", message.recipientId)
        .put("body", message.body)
        .put("createdAt", message.createdAt)
        .put("deliveredAt", message.createdAt)
        .put("readAt", message.readAt ?: JSONObject.NULL)
        .put("editedAt", message.editedAt ?: JSONObject.NULL)
        .put("kind", message.kind)
        .put("callId", message.callId ?: JSONObject.NULL)
        .put("callWithVideo", message.callWithVideo ?: JSONObject.NULL)
        .apply { message.attachmentId?.let(attachments::get)?.let { put("attachment", attachmentJson(it)) } }

    private fun attachmentJson(attachment: Attachment) = JSONObject()
        .put("id", attachment.id)
        .put("mimeType", attachment.mimeType)
        .put("name", attachment.name)
        .put("sizeBytes", attachment.bytes.size.toLong())
        .put("sha256", attachment.sha256)
        .put("downloadPath", "/api/v1/attachments/${attachment.id}")
        .apply {
            attachment.preview?.let { preview ->
                put("preview", JSONObject()
                    .put("mimeType", "image/jpeg")
                    .put("sizeBytes", preview.size.toLong())
                    .put("sha256", sha256(preview))
                    .put("downloadPath", "/api/v1/attachments/${attachment.id}/preview"))
            }
        }

    private fun Message.between(a: String, b: String) =
        (senderId == a && recipientId == b) || (senderId == b && recipientId == a)

    private fun body(request: RecordedRequest): JSONObject =
        request.body?.utf8()?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()

    private fun json(status: Int, value: JSONObject): MockResponse =
        MockResponse.Builder().code(status).setHeader("Content-Type", "application/json; charset=utf-8").body(value.toString()).build()

    companion object {
        private const val MAX_ATTACHMENT_BYTES = 100 * 1024 * 1024
        private const val MAX_PREVIEW_BYTES = 1024 * 1024

        // The same list as ApiClient's.
        private val ALLOWED_MEDIA_TYPES = setOf(
            "image/jpeg", "image/png", "image/webp", "image/gif", "image/heic", "image/heif",
            "video/mp4", "video/webm", "video/quicktime", "video/3gpp", "video/x-matroska", "audio/mp4",
        )

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Arguments: [port] [update file] [its versionCode] [its versionName]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val server = StubServer(
                updateFile = args.getOrNull(1)?.let(::File),
                updateVersionCode = args.getOrNull(2)?.toInt() ?: 0,
                updateVersionName = args.getOrNull(3).orEmpty(),
            ).start(port)
            println("LorroTix stub server on ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
