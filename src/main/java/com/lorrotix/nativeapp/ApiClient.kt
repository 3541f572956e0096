/*
 * Wraps the server's HTTP and WebSocket API, addressed through a region's base URL. JSON endpoints
 * go through request, which adds a bearer token when one is given, runs the call on the IO
 * dispatcher and turns the reply into a JSONObject via parseResponse, throwing ApiException on a
 * non-success status. Media uploads and downloads use the companion's mediaHttp client with
 * five-minute read and write timeouts, while JSON calls and both WebSockets use the instance
 * client. The companion parsers convert server JSON into Person, ChatMessage and MediaAttachment,
 * and reject attachments whose type, size, digest or path breaks fixed limits. register, or
 * challenge followed by verify, yields the token that most later calls take.
 */
package com.lorrotix.nativeapp

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state beyond its two configured clients, so its methods can be called in any
 * order and concurrently once a token exists.
 */
class ApiClient {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Public and shared by JSON requests and both sockets; the 20-second ping interval keeps
     * WebSockets alive and lets a dead connection fail instead of hanging.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * A null fcmFid is sent as an explicit JSON null rather than left out, so the key is always
     * present; no token is sent because post never adds one.
     */
    suspend fun register(region: Region, deviceId: String, name: String, publicKey: String, fcmFid: String?): AuthResult {
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("name", name)
            .put("region", region.wireValue)
            .put("publicKey", publicKey)
            .put("mediaVersion", MEDIA_VERSION)
            .put("fcmFid", fcmFid ?: JSONObject.NULL)
        // parseAuth throws JSONException if the reply lacks "token" or "user".
        return parseAuth(post(region, "/api/v1/register", body))
    }

    /**
     * Returns the server nonce that the caller signs and passes to verify; neither step carries a
     * token.
     */
    suspend fun challenge(region: Region, deviceId: String): String =
        post(region, "/api/v1/auth/challenge", JSONObject().put("deviceId", deviceId)).getString("nonce")

    suspend fun verify(region: Region, deviceId: String, signature: String): AuthResult =
        parseAuth(post(region, "/api/v1/auth/verify", JSONObject().put("deviceId", deviceId).put("signature", signature)))

    /**
     * The first element is the caller ("me"), the second the other users.
     */
    suspend fun users(region: Region, token: String): Pair<Person, List<Person>> {
        val json = get(region, "/api/v1/users", token)
        return parsePerson(json.getJSONObject("me")) to parsePeople(json.getJSONArray("users"))
    }

    /**
     * peerId is appended to the path as given.
     */
    suspend fun messages(region: Region, token: String, peerId: String): List<ChatMessage> =
        parseMessages(get(region, "/api/v1/messages/$peerId", token).getJSONArray("messages"))

    /**
     * The reply body is discarded; only failure, surfaced as an exception, matters to callers.
     */
    suspend fun updateCapabilities(region: Region, token: String) {
        request(
            region,
            "/api/v1/client-capabilities",
            "POST",
            JSONObject().put("mediaVersion", MEDIA_VERSION),
            token
        )
    }

    suspend fun uploadDiagnostics(region: Region, token: String, snapshot: DiagnosticSnapshot) {
        request(
            region,
            "/api/v1/diagnostics",
            "POST",
            JSONObject()
                .put("sessionId", snapshot.sessionId)
                .put("appVersion", snapshot.appVersion)
                .put("device", snapshot.device)
                .put("previous", snapshot.previousLog)
                .put("current", snapshot.currentLog),
            token
        )
    }

    /**
     * Unauthenticated; every field is read strictly, so a missing key throws JSONException before
     * any of the checks below run.
     */
    suspend fun appVersion(region: Region): AppUpdate {
        val json = request(region, "/api/v1/app-version", "GET", null, null)
        val path = json.getString("downloadPath")
        val sha = json.getString("sha256").lowercase()
        val code = json.getInt("versionCode")
        val name = json.getString("versionName")
        val size = json.getLong("sizeBytes")
        // Only a single leading slash is accepted, because a path starting with "//" would be read
        // as a reference to another host.
        require(path.startsWith('/') && !path.startsWith("//")) { "Некорректный адрес обновления" }
        // For versionCode 57, only "/lorrotix-native-latest.apk" or "/57.apk" pass.
        require(
            path == "/$UPDATE_FILE_NAME" || path == "/$code.apk"
        ) { "Адрес обновления не соответствует версии" }
        // The digest is lowercased first, so uppercase hex from the server is still accepted as
        // long as it has exactly 64 hex characters.
        require(Regex("[0-9a-f]{64}").matches(sha)) { "Некорректная контрольная сумма обновления" }
        require(code > 0 && name.isNotBlank() && size > 0) { "Некорректная версия обновления" }
        return AppUpdate(code, name, path, sha, size)
    }

    suspend fun uploadAttachment(region: Region, token: String, resolver: ContentResolver, uri: Uri): MediaAttachment = withContext(Dispatchers.IO) {
        // A null type from the resolver, or one outside ALLOWED_MEDIA_TYPES, is rejected before
        // anything is read.
        val mimeType = resolver.getType(uri)
            ?.lowercase()
            ?.takeIf { it in ALLOWED_MEDIA_TYPES }
            ?: throw IllegalArgumentException("Поддерживаются только фото и видео")
        // Fallback names used when the provider reports no display name.
        var name = if (mimeType.startsWith("image/")) "photo" else "video"
        // -1 stands for an unknown size and is passed to OkHttp as the content length, which makes
        // it stream the body without a fixed length.
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                    ?.let { index -> cursor.getString(index)?.let { value -> name = value } }
                cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = cursor.getLong(it) }
            }
        }
        // Only a size the provider reports is checked; -1 skips the check.
        if (size > MAX_ATTACHMENT_BYTES) throw IllegalArgumentException("Файл больше 100 МБ")

        // Streams straight from the content provider: the input stream is opened inside writeTo,
        // so the file is read only when OkHttp writes the body, and reopened each time writeTo
        // runs.
        val body = object : RequestBody() {
            override fun contentType() = mimeType.toMediaType()
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                val input = resolver.openInputStream(uri)
                    ?: throw IllegalStateException("Не удалось открыть выбранный файл")
                input.use { sink.writeAll(it.source()) }
            }
        }
        // The name is cut to 120 characters and then Base64-encoded as URL-safe, unpadded and
        // unwrapped, so non-ASCII names fit in a header; for example "photo" becomes "cGhvdG8".
        val encodedName = Base64.encodeToString(
            name.take(120).toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val request = Request.Builder()
            .url(region.baseUrl.trimEnd('/') + "/api/v1/attachments")
            .header("Authorization", "Bearer $token")
            .header("X-File-Name-B64", encodedName)
            .post(body)
            .build()
        // A blocking call is acceptable because the block runs on Dispatchers.IO; use closes the
        // response even when parseResponse throws.
        mediaHttp.newCall(request).execute().use { response ->
            parseAttachment(parseResponse(response).getJSONObject("attachment"))
        }
    }

    /** Загружает записанное голосовое сообщение как вложение. */
    suspend fun uploadVoiceAttachment(region: Region, token: String, file: File): MediaAttachment = withContext(Dispatchers.IO) {
        // Rejects a missing file, an empty one, or one over 100 MiB.
        if (!file.isFile || file.length() !in 1..MAX_ATTACHMENT_BYTES) {
            throw IllegalArgumentException("Не удалось подготовить голосовое сообщение")
        }
        // Every voice upload carries the same fixed file name.
        val encodedName = Base64.encodeToString(
            "voice-message.m4a".toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        // The body is sent as audio/mp4, which ALLOWED_MEDIA_TYPES includes, so the server's reply
        // passes parseAttachment.
        val request = Request.Builder()
            .url(region.baseUrl.trimEnd('/') + "/api/v1/attachments")
            .header("Authorization", "Bearer $token")
            .header("X-File-Name-B64", encodedName)
            .post(file.asRequestBody(VOICE_MIME_TYPE.toMediaType()))
            .build()
        mediaHttp.newCall(request).execute().use { response ->
            parseAttachment(parseResponse(response).getJSONObject("attachment"))
        }
    }

    /**
     * Attaches a JPEG preview to an already uploaded attachment and returns the attachment as the
     * server reports it afterwards.
     */
    suspend fun uploadAttachmentPreview(
        region: Region,
        token: String,
        attachmentId: String,
        file: File
    ): MediaAttachment = withContext(Dispatchers.IO) {
        // Preview files must be between 1 byte and 1 MiB.
        if (!file.isFile || file.length() !in 1..MAX_ATTACHMENT_PREVIEW_BYTES) {
            throw IllegalArgumentException("Не удалось подготовить превью видео")
        }
        val request = Request.Builder()
            .url(region.baseUrl.trimEnd('/') + "/api/v1/attachments/$attachmentId/preview")
            .header("Authorization", "Bearer $token")
            .post(file.asRequestBody("image/jpeg".toMediaType()))
            .build()
        mediaHttp.newCall(request).execute().use { response ->
            parseAttachment(parseResponse(response).getJSONObject("attachment"))
        }
    }

    suspend fun downloadAttachment(
        region: Region,
        token: String,
        attachment: MediaAttachment,
        target: File
    ): File = withContext(Dispatchers.IO) {
        // Same host-relative path rule as appVersion, because the path is appended directly to the
        // base URL.
        require(attachment.downloadPath.startsWith('/') && !attachment.downloadPath.startsWith("//"))
        val request = Request.Builder()
            .url(region.baseUrl.trimEnd('/') + attachment.downloadPath)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // Downloads go to a ".part" sibling, deleted first so leftovers from an earlier attempt
        // are not mixed in; the target name appears only after the body has been fully copied.
        val temporary = File(target.parentFile, "${target.name}.part")
        temporary.delete()
        // Any non-success status throws ApiException with a "media-http-<code>" message before
        // anything is written.
        mediaHttp.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body.byteStream().use { input ->
                temporary.outputStream().buffered().use { output -> input.copyTo(output) }
            } else throw ApiException(response.code, "media-http-${response.code}")
        }
        // If renameTo returns false, the data is copied over the target with overwrite and the
        // temporary file is removed.
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
        target
    }

    suspend fun downloadAttachmentPreview(
        region: Region,
        token: String,
        preview: MediaAttachmentPreview,
        target: File
    ): File = withContext(Dispatchers.IO) {
        // Same checks and temporary-file steps as downloadAttachment, with an extra length check
        // below.
        require(preview.downloadPath.startsWith('/') && !preview.downloadPath.startsWith("//"))
        val request = Request.Builder()
            .url(region.baseUrl.trimEnd('/') + preview.downloadPath)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val temporary = File(target.parentFile, "${target.name}.part")
        temporary.delete()
        mediaHttp.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body.byteStream().use { input ->
                temporary.outputStream().buffered().use { output -> input.copyTo(output) }
            } else throw ApiException(response.code, "preview-http-${response.code}")
        }
        // The downloaded length must equal the sizeBytes declared by the server; on a mismatch the
        // partial file is deleted and nothing is moved to the target.
        if (temporary.length() != preview.sizeBytes) {
            temporary.delete()
            throw IllegalStateException("Превью видео повреждено")
        }
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
        target
    }

    /**
     * endpointRegion picks the server that receives the request, while profileRegion is the value
     * stored in the profile; the two may differ.
     */
    suspend fun updateProfile(endpointRegion: Region, token: String, name: String, profileRegion: Region): Person =
        parsePerson(
            patch(
                endpointRegion,
                "/api/v1/me",
                token,
                JSONObject().put("name", name).put("region", profileRegion.wireValue)
            ).getJSONObject("user")
        )

    suspend fun deleteUser(region: Region, token: String, userId: String) {
        request(region, "/api/v1/users/$userId", "DELETE", null, token)
    }

    suspend fun updateFid(region: Region, token: String, fid: String) {
        request(region, "/api/v1/push-id", "POST", JSONObject().put("fcmFid", fid), token)
    }

    /**
     * The token travels in the query string, and wsUrl maps the http(s) scheme to ws(s).
     */
    fun controlSocket(region: Region, token: String, listener: WebSocketListener): WebSocket =
        http.newWebSocket(Request.Builder().url(wsUrl(region, "/api/v1/ws?token=$token")).build(), listener)

    /**
     * callId and kind are appended to the query as given.
     */
    fun mediaSocket(region: Region, token: String, callId: String, kind: String, listener: WebSocketListener): WebSocket =
        http.newWebSocket(
            Request.Builder().url(wsUrl(region, "/api/v1/media?token=$token&callId=$callId&kind=$kind")).build(),
            listener
        )

    private suspend fun get(region: Region, path: String, token: String?) =
        request(region, path, "GET", null, token)

    private suspend fun post(region: Region, path: String, body: JSONObject?) =
        request(region, path, "POST", body, null)

    private suspend fun patch(region: Region, path: String, token: String?, body: JSONObject?) =
        request(region, path, "PATCH", body, token)

    private suspend fun request(region: Region, path: String, method: String, body: JSONObject?, token: String?): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(region.baseUrl.trimEnd('/') + path)
        token?.let { builder.header("Authorization", "Bearer $it") }
        // A null body stays null, so GET and DELETE send no body.
        val requestBody = body?.toString()?.toRequestBody(jsonType)
        // POST and PATCH need a body in OkHttp, so an empty JSON-typed one is supplied; an unknown
        // method leaves the builder at its default, GET.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: ByteArray(0).toRequestBody(jsonType))
            "PATCH" -> builder.patch(requestBody ?: ByteArray(0).toRequestBody(jsonType))
            "DELETE" -> builder.delete()
            else -> Unit
        }
        http.newCall(builder.build()).execute().use { parseResponse(it) }
    }

    /**
     * Reads the whole body as text before checking the status, so the error text can be parsed
     * from it.
     */
    private fun parseResponse(response: Response): JSONObject {
        val text = response.body.string()
        if (!response.isSuccessful) {
            // Uses the "error" string from a JSON error body; a non-JSON or empty body falls back
            // to the status, so a 404 with an HTML page gives "http-404".
            val message = runCatching { JSONObject(text).optString("error").takeIf { it.isNotEmpty() } }.getOrNull()
            throw ApiException(response.code, message ?: "http-${response.code}")
        }
        // A blank success body, such as a bare 200 or 204, becomes an empty object instead of a
        // parse error.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun wsUrl(region: Region, path: String): String {
        val base = region.baseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        return base.trimEnd('/') + path
    }

    private fun parseAuth(value: JSONObject) =
        AuthResult(value.getString("token"), parsePerson(value.getJSONObject("user")))

    companion object {
        // Strict: one malformed entry throws and the whole list is lost.
        fun parsePeople(array: JSONArray): List<Person> =
            List(array.length()) { parsePerson(array.getJSONObject(it)) }

        // id and name are required; the other fields fall back to defaults, with unreadCount
        // clamped to at least 0 and mediaVersion defaulting to 1 and clamped to at least 1 (0 or
        // -3 both become 1).
        fun parsePerson(value: JSONObject) = Person(
            id = value.getString("id"),
            name = value.getString("name"),
            region = Region.fromWire(value.optString("region")),
            online = value.optBoolean("online"),
            lastSeen = value.optLong("lastSeen"),
            lastInteraction = value.optLong("lastInteraction"),
            unreadCount = value.optInt("unreadCount").coerceAtLeast(0),
            mediaVersion = value.optInt("mediaVersion", 1).coerceAtLeast(1)
        )

        fun parseMessages(array: JSONArray): List<ChatMessage> =
            List(array.length()) { parseMessage(array.getJSONObject(it)) }

        // deliveredAt, readAt and editedAt become null when absent or JSON null, rather than 0; a
        // blank callId also becomes null.
        fun parseMessage(value: JSONObject) = ChatMessage(
            id = value.getString("id"),
            senderId = value.getString("senderId"),
            recipientId = value.getString("recipientId"),
            body = value.getString("body"),
            createdAt = value.getLong("createdAt"),
            deliveredAt = if (value.has("deliveredAt") && !value.isNull("deliveredAt")) value.optLong("deliveredAt") else null,
            readAt = if (value.has("readAt") && !value.isNull("readAt")) value.optLong("readAt") else null,
            editedAt = if (value.has("editedAt") && !value.isNull("editedAt")) value.optLong("editedAt") else null,
            attachment = value.optJSONObject("attachment")?.let(::parseAttachment),
            kind = ChatMessageKind.fromWire(value.optString("kind")),
            callId = value.takeIf { it.has("callId") && !it.isNull("callId") }
                ?.optString("callId")
                ?.takeIf(String::isNotBlank),
            callWithVideo = value.takeIf { it.has("callWithVideo") && !it.isNull("callWithVideo") }
                ?.optBoolean("callWithVideo")
        )

        // Applies the same limits as the uploads to server-provided metadata, so a file the client
        // would refuse to send is also refused when received; any failed require throws
        // IllegalArgumentException.
        fun parseAttachment(value: JSONObject): MediaAttachment {
            val mimeType = value.getString("mimeType").lowercase()
            val downloadPath = value.getString("downloadPath")
            val sha256 = value.getString("sha256").lowercase()
            val sizeBytes = value.getLong("sizeBytes")
            require(mimeType in ALLOWED_MEDIA_TYPES && sizeBytes in 1..MAX_ATTACHMENT_BYTES)
            require(downloadPath.startsWith('/') && !downloadPath.startsWith("//"))
            require(Regex("[0-9a-f]{64}").matches(sha256))
            val id = value.getString("id")
            // Names are cut to 120 characters, the same limit uploadAttachment uses.
            val name = value.getString("name").take(120)
            // The preview is optional, but if present it must be a JPEG of 1 byte to 1 MiB with a
            // 64-hex digest and a host-relative path.
            val preview = value.optJSONObject("preview")?.let { item ->
                val previewMime = item.getString("mimeType").lowercase()
                val size = item.getLong("sizeBytes")
                val digest = item.getString("sha256").lowercase()
                val path = item.getString("downloadPath")
                require(previewMime == "image/jpeg" && size in 1..MAX_ATTACHMENT_PREVIEW_BYTES)
                require(Regex("[0-9a-f]{64}").matches(digest))
                require(path.startsWith('/') && !path.startsWith("//"))
                MediaAttachmentPreview(previewMime, size, digest, path)
            }
            return MediaAttachment(
                id = id,
                mimeType = mimeType,
                name = name,
                sizeBytes = sizeBytes,
                sha256 = sha256,
                downloadPath = downloadPath,
                preview = preview
            )
        }

        private const val MEDIA_VERSION = 2
        private const val VOICE_MIME_TYPE = "audio/mp4"
        private const val UPDATE_FILE_NAME = "lorrotix-native-latest.apk"
        // 104,857,600 bytes, the "100 МБ" named in the upload error message.
        private const val MAX_ATTACHMENT_BYTES = 100L * 1024 * 1024
        private const val MAX_ATTACHMENT_PREVIEW_BYTES = 1L * 1024 * 1024
        // Includes audio/mp4 so that voice attachments pass both the upload and parse checks.
        private val ALLOWED_MEDIA_TYPES = setOf(
            "image/jpeg", "image/png", "image/webp", "image/gif",
            "image/heic", "image/heif",
            "video/mp4", "video/webm", "video/quicktime", "video/3gpp",
            "video/x-matroska", "audio/mp4",
        )
        // Lives in the companion, so every ApiClient shares it; the long timeouts suit large media
        // transfers.
        private val mediaHttp = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .build()
    }
}
