/*
 * Keeps the whole client state in one MutableStateFlow that the UI observes, and turns user
 * actions, push messages and control-socket events into new copies of that state. Identity lives
 * in private SharedPreferences: a device id and an EC key pair are saved on sign-up, and the
 * private key then signs a server nonce at each sign-in to get the session token that most network
 * actions need. After sign-in the control socket carries chat, presence and call signalling both
 * ways, and call signals that find no open socket wait in a queue until the socket opens. A call
 * goes from showCall through startMedia, which wires the audio engine, H.264 encoder, decoder and
 * media client together, to endCall, which tears them down and clears the call after a short
 * pause.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Surface
import androidx.camera.core.SurfaceRequest
import androidx.core.content.ContextCompat
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Holds the app's state and runs every action: sign-up and sign-in, the control socket, chat,
 * media, calls, settings, updates and diagnostics. Network work runs in [scope], off the main
 * thread; the UI reads [state].
 */
class AppRepository(application: Application) {
    /**
     * The application context, so the repository holds no activity and can outlive screen changes.
     */
    internal val appContext: Context = application.applicationContext
    internal val api = ApiClient()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Dispatchers.IO
     * keeps blocking network and file work off the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every change goes through update, which retries its lambda when another thread changed the
     * value first. Lambdas that also set a local variable (storeMessage, loadPreview, openMedia)
     * therefore keep the value from the run that was committed.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Stays null until finishAuthentication sets it. Actions that need the network return early
     * while it is null.
     */
    @Volatile internal var token: String? = null
    /**
     * Set by startAuthentication's compareAndSet, so a second start while one is running does
     * nothing.
     */
    internal val authenticating = AtomicBoolean(false)
    /**
     * Guards scheduleDiagnosticsUpload so only one delayed upload is launched while the flag stays
     * set. flushDiagnostics sets it without checking and uploads at once.
     */
    internal val diagnosticsUploadScheduled = AtomicBoolean(false)
    /**
     * The current control socket. It is replaced under controlLock, and sendOrQueue and
     * flushPendingAction send through it.
     */
    @Volatile internal var control: WebSocket? = null
    /**
     * Reset to false each time a new socket is stored in connectControlSocket.
     */
    @Volatile internal var closedControl = false
    /**
     * Lock for swapping the socket and for sendOrQueue, so a queued action cannot slip past a
     * flush that is running.
     */
    internal val controlLock = Any()

    /**
     * Private preferences holding the device id, key pair, region, FCM id and video quality, under
     * the keys in the companion object.
     */
    private val prefs = appContext.getSharedPreferences("lorrotix", Context.MODE_PRIVATE)
    /**
     * Control payloads that could not be sent yet. They leave in arrival order through
     * flushPendingAction.
     */
    private val pendingActions = ConcurrentLinkedQueue<JSONObject>()
    /**
     * A chat requested from a notification before its peer was in people. finishAuthentication
     * opens it after the list loads, and openChat clears it.
     */
    @Volatile private var pendingChatPeerId: String? = null
    private val updates = AppUpdateManager(appContext, AppRepositoryUpdateListener(this))
    /**
     * Created on first use, so nothing is built for sessions without a call.
     */
    private val tones by lazy { CallTonePlayer() }
    /**
     * Set only by startMedia and cleared only by stopMedia, together with the audio engine,
     * encoder and decoder below.
     */
    @Volatile private var mediaClient: CallMediaClient? = null
    @Volatile private var audioEngine: AudioCallEngine? = null
    @Volatile private var videoEncoder: SurfaceH264VideoEncoder? = null
    @Volatile private var videoDecoder: H264VideoDecoder? = null
    // The remote view's surface may come before the call's decoder exists, so it is kept here.
    @Volatile private var remoteSurface: Surface? = null
    /**
     * Frame count and start time of the current one-second FPS window, updated by onRemoteFrame.
     */
    private var framesInWindow = 0
    private var fpsWindowStart = 0L
    /**
     * Set together with voiceFile only after the recorder started, and cleared together before it
     * is stopped, so a non-null value means a recording is running.
     */
    private var voiceRecorder: MediaRecorder? = null
    private var voiceFile: File? = null

    init {
        // Loading starts true for a registered device, because ensureAuthenticated below starts
        // sign-in right away. The stored video quality is restored before any call can read it.
        _state.update {
            it.copy(
                loading = isRegistered,
                videoQualityPreference = VideoQualityPreference.fromStored(prefs.getString(KEY_VIDEO_QUALITY, null)),
            )
        }
        ensureAuthenticated()
    }

    /**
     * Both values are written only after a successful sign-up, so a device whose sign-up failed
     * counts as unregistered.
     */
    private val isRegistered: Boolean
        get() = prefs.contains(KEY_PRIVATE_KEY) && prefs.contains(KEY_DEVICE_ID)

    /**
     * False whenever the context is not LorroTixApplication. Notifications then show even while
     * the app is open.
     */
    private val inFront: Boolean
        get() = (appContext as? LorroTixApplication)?.mainActivityVisible == true

    fun currentRegion(): Region = Region.fromWire(prefs.getString(KEY_REGION, null))

    // Sign-up, sign-in and profile

    fun register(name: String, region: Region) {
        // The name is trimmed before the blank check, so "   " is rejected with an on-screen error
        // and nothing is sent.
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            _state.update { it.copy(error = "Введите имя") }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        scope.launch {
            runCatching {
                // An existing device id is reused. Otherwise a new random UUID is used, and it is
                // saved only if the server accepts it.
                val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString()
                // The key pair is loaded from prefs or newly generated. A new pair is stored only
                // after api.register succeeds, so after a failed call the next attempt generates
                // another pair.
                val keys = signingKeys()
                val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
                val result = api.register(region, deviceId, trimmed, publicKey, prefs.getString(KEY_FCM_FID, null))
                // apply writes to disk in the background, but the in-memory prefs change at once,
                // so isRegistered and signingKeys see the new values straight away.
                prefs.edit()
                    .putString(KEY_DEVICE_ID, deviceId)
                    .putString(KEY_PRIVATE_KEY, Base64.getEncoder().encodeToString(keys.private.encoded))
                    .putString(KEY_PUBLIC_KEY, publicKey)
                    .putString(KEY_REGION, region.wireValue)
                    .apply()
                result
            }.onSuccess { finishAuthentication(region, it, false) }
                .onFailure { throwable ->
                    _state.update { it.copy(loading = false) }
                    showError(throwable)
                }
        }
    }

    /**
     * Challenge-response sign-in. The server's nonce is signed as UTF-8 bytes with SHA256withECDSA
     * and the stored private key, then Base64-encoded and sent to verify, which returns the token.
     * It throws when no device id is stored.
     */
    internal suspend fun authenticate(region: Region): AuthResult {
        val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: throw IllegalStateException("Устройство не зарегистрировано")
        val nonce = api.challenge(region, deviceId)
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).run {
            initSign(signingKeys().private)
            update(nonce.toByteArray(Charsets.UTF_8))
            sign()
        }
        return api.verify(region, deviceId, Base64.getEncoder().encodeToString(signature))
    }

    internal suspend fun finishAuthentication(region: Region, auth: AuthResult, preserveScreen: Boolean) {
        // The token is set first, because the profile calls below, connectControlSocket and
        // startMedia all read it.
        token = auth.token
        // Users, capabilities and FCM id share one runCatching, so any failure skips the state
        // update below. The socket is still connected after it.
        runCatching {
            val (me, people) = api.users(region, auth.token)
            api.updateCapabilities(region, auth.token)
            prefs.getString(KEY_FCM_FID, null)?.let { api.updateFid(region, auth.token, it) }
            me to people
        }.onSuccess { (me, people) ->
            _state.update {
                // People drop the user's own entry. Example: with preserveScreen true, an open
                // Chat screen stays open, but Onboarding is always replaced by Contacts, and so is
                // any screen when preserveScreen is false.
                it.copy(
                    loading = false,
                    me = me,
                    people = people.filter { person -> person.id != me.id },
                    screen = if (preserveScreen && it.screen != AppScreen.Onboarding) it.screen else AppScreen.Contacts,
                    error = null,
                )
            }
        }.onFailure { throwable ->
            _state.update { it.copy(loading = false) }
            showError(throwable)
        }
        connectControlSocket(region)
        // Opens a chat a notification asked for before people were known.
        pendingChatPeerId?.let { handleChatIntent(it) }
        // An accepted call whose media could not start, because startMedia returned early without
        // a token, is started now.
        _state.value.call?.takeIf { it.phase == CallPhase.CONNECTING && mediaClient == null }?.let(::startMedia)
    }

    /** Signs in again when the app has a key but no session; runs one loop at a time. */
    fun ensureAuthenticated() {
        // Does nothing when a session exists or when the device never finished sign-up.
        if (token != null || !isRegistered) return
        startAuthentication(preserveScreen = true)
    }

    internal fun reauthenticate() = startAuthentication(preserveScreen = true)

    private fun startAuthentication(preserveScreen: Boolean) {
        // Only the caller that flips the flag from false to true launches the loop; others return
        // at once.
        if (!authenticating.compareAndSet(false, true)) return
        // The last argument is passed as 0L on this first start.
        scope.launch { authenticateContinuously(currentRegion(), preserveScreen, 0L) }
    }

    fun saveProfile(name: String, region: Region) {
        val trimmed = name.trim()
        // Without a session the call returns silently, even before the blank-name check.
        val authToken = token ?: return
        if (trimmed.isBlank()) {
            _state.update { it.copy(error = "Введите имя") }
            return
        }
        // The update goes to the region the account is in now. The stored region is then taken
        // from the server's reply, not from the argument.
        val previous = currentRegion()
        scope.launch {
            runCatching { api.updateProfile(previous, authToken, trimmed, region) }
                .onSuccess { me ->
                    prefs.edit().putString(KEY_REGION, me.region.wireValue).apply()
                    _state.update { it.copy(me = me, error = null) }
                    // A region change means a different server, so the control socket is rebuilt
                    // there.
                    if (me.region != previous) connectControlSocket(me.region)
                }
                .onFailure(::showError)
        }
    }

    fun onFcmRegistered(fid: String) {
        // Stored first, so finishAuthentication can send it after a later sign-in. An upload
        // failure here is ignored.
        prefs.edit().putString(KEY_FCM_FID, fid).apply()
        val authToken = token ?: return
        scope.launch { runCatching { api.updateFid(currentRegion(), authToken, fid) } }
    }

    fun onFcmUnregistered(fid: String) {
        // Removed only when it matches, so unregistering an old id does not erase a newer one.
        if (prefs.getString(KEY_FCM_FID, null) == fid) prefs.edit().remove(KEY_FCM_FID).apply()
    }

    fun showError(throwable: Throwable) {
        // Only the exception's class name is logged. The message text goes to the UI alone.
        DiagnosticLog.warn("ui.error", mapOf("errorClass" to throwable.javaClass.simpleName))
        _state.update { it.copy(error = humanError(throwable)) }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    // Navigation

    fun openSettings() = _state.update { it.copy(screen = AppScreen.Settings, updateMessage = null) }

    /**
     * Example: Media goes back to the chat it came from, UserManagement to Settings, Onboarding
     * stays, and any other screen goes to Contacts.
     */
    fun back() = _state.update {
        it.copy(
            screen = when (val screen = it.screen) {
                is AppScreen.Media -> AppScreen.Chat(screen.peerId)
                AppScreen.UserManagement -> AppScreen.Settings
                AppScreen.Onboarding -> AppScreen.Onboarding
                else -> AppScreen.Contacts
            }
        )
    }

    // Control socket

    // The socket is stored under controlLock and its callbacks take that lock first, since OkHttp
    // may open it on its own thread before the assignment.
    private fun connectControlSocket(region: Region) {
        val authToken = token ?: return
        val previous: WebSocket?
        synchronized(controlLock) {
            // The swap happens under the lock, and the old socket is closed only after the lock is
            // released, with the normal close code 1000.
            previous = control
            closedControl = false
            control = api.controlSocket(region, authToken, ControlSocketListener(region, this))
        }
        previous?.close(1000, "replaced")
    }

    internal fun sendControl(payload: JSONObject) {
        // Throws IllegalStateException with the Russian text when there is no socket or OkHttp
        // refuses the send, for example while the socket is closing. humanError then shows that
        // text.
        check(control?.send(payload.toString()) == true) { "Нет соединения с сервером" }
    }

    /** Sends now when connected, otherwise keeps the action for the next open socket. */
    private fun sendOrQueue(payload: JSONObject) = synchronized(controlLock) {
        // An action is queued unless the state says connected and the send is accepted, so nothing
        // is dropped while the socket is down.
        if (!_state.value.connected || control?.send(payload.toString()) != true) pendingActions.add(payload)
    }

    /** Called by the control socket's onOpen while it holds controlLock. */
    internal fun flushPendingAction() {
        // Peek first and remove only after a send succeeds, so a refused payload stays at the head
        // and order is kept for the next open socket.
        while (true) {
            val next = pendingActions.peek() ?: return
            if (control?.send(next.toString()) != true) return
            pendingActions.remove(next)
        }
    }

    fun scheduleDiagnosticsUpload() {
        if (diagnosticsUploadScheduled.compareAndSet(false, true)) {
            // Launches the delayed upload only when no upload is pending.
            scope.launch { scheduleDiagnosticsUpload(DIAGNOSTICS_DELAY_MS) }
        }
    }

    fun flushDiagnostics() {
        diagnosticsUploadScheduled.set(true)
        scope.launch { scheduleDiagnosticsUpload(0L) }
    }

    /**
     * Unknown types are ignored. getString and getJSONObject throw JSONException when a field is
     * missing, and the caller gets that exception.
     */
    internal fun handleControl(json: JSONObject) {
        when (json.optString("type")) {
            "chat.message" -> receiveMessage(ApiClient.parseMessage(json.getJSONObject("message")))
            "chat.edited" -> {
                val message = ApiClient.parseMessage(json.getJSONObject("message"))
                // Replaces the message with the same id. Chats not loaded yet are left unchanged.
                updateChat(peerOf(message)) { list -> list.map { if (it.id == message.id) message else it } }
            }
            "chat.deleted" -> removeMessage(json.getString("peerId"), json.getString("messageId"))
            "chat.read" -> {
                // readerId is the peer who read. Only the user's own messages sent to that peer
                // that are still unread get the time, and the time is now when the server sends
                // none.
                val readerId = json.getString("readerId")
                val readAt = json.optLong("readAt", System.currentTimeMillis())
                updateChat(readerId) { list ->
                    list.map { if (it.recipientId == readerId && it.readAt == null) it.copy(readAt = readAt) else it }
                }
            }
            "presence" -> {
                val userId = json.getString("userId")
                // A presence event without lastSeen keeps the old value.
                updatePerson(userId) { it.copy(online = json.optBoolean("online"), lastSeen = json.optLong("lastSeen", it.lastSeen)) }
            }
            "user.updated" -> {
                val person = ApiClient.parsePerson(json.getJSONObject("user"))
                // Example: a known person is replaced but keeps the local unreadCount, which the
                // server object does not carry. An unknown person is appended, and the user's own
                // entry updates me instead.
                _state.update { state ->
                    when {
                        person.id == state.me?.id -> state.copy(me = person)
                        state.people.any { it.id == person.id } -> state.copy(people = state.people.map {
                            if (it.id == person.id) person.copy(unreadCount = it.unreadCount) else it
                        })
                        else -> state.copy(people = state.people + person)
                    }
                }
            }
            "user.deleted" -> {
                val userId = json.getString("userId")
                // Removes the person and their whole chat from memory.
                _state.update { it.copy(people = it.people.filter { person -> person.id != userId }, messages = it.messages - userId) }
            }
            "call.invite" -> receiveCall(json)
            "call.accept" -> _state.value.call?.takeIf { it.id == json.optString("callId") && it.phase == CallPhase.RINGING }?.let { session ->
                tones.stopRingback()
                // Only the user's own outgoing call with the same id, still RINGING, is moved to
                // CONNECTING and gets media started.
                val connecting = session.copy(phase = CallPhase.CONNECTING)
                _state.update { it.copy(call = connecting) }
                startMedia(connecting)
            }
            "call.decline", "call.end" -> if (_state.value.call?.id == json.optString("callId")) {
                // Handles both decline and end for the current call only. A stale callId is
                // ignored.
                IncomingCallNotifier.cancel(appContext, json.optString("callId"))
                endCall()
            }
            "call.video" -> if (_state.value.call?.id == json.optString("callId")) {
                mediaClient?.enableVideo()
                // The remote side turned on video, so the call is marked as video and the remote
                // camera as on.
                _state.update { it.copy(call = it.call?.copy(withVideo = true), remoteCameraEnabled = true) }
            }
            "call.camera" -> if (_state.value.call?.id == json.optString("callId")) {
                _state.update { it.copy(remoteCameraEnabled = json.optBoolean("enabled", true)) }
            }
            "call.video-limit" -> if (_state.value.call?.id == json.optString("callId")) {
                // An unknown profile name fails valueOf and is ignored.
                runCatching { VideoQualityProfile.valueOf(json.getString("profile")) }.getOrNull()?.let { mediaClient?.setPeerVideoLimit(it) }
            }
            "error" -> _state.update { it.copy(error = json.optString("message").ifBlank { null }) }
        }
    }

    // Contacts and chat

    fun openChat(person: Person) {
        // The screen switches before the token check, so the chat opens even without a session and
        // shows what is already in memory.
        pendingChatPeerId = null
        ChatMessageNotifier.cancel(appContext, person.id)
        _state.update { it.copy(screen = AppScreen.Chat(person.id)) }
        val authToken = token ?: return
        scope.launch {
            // Server history comes first, and distinctBy keeps the first copy, so the server's
            // version wins for duplicate ids. Messages only in memory, such as ones that arrived
            // by socket meanwhile, are kept before sorting.
            runCatching { api.messages(currentRegion(), authToken, person.id) }
                .onSuccess { history ->
                    _state.update { state ->
                        val merged = (history + state.messages[person.id].orEmpty()).distinctBy { it.id }
                            .sortedWith(HandleControlCreatedAtComparator())
                        state.copy(messages = state.messages + (person.id to merged))
                    }
                    markChatRead(person.id)
                }
                .onFailure(::showError)
        }
    }

    /** Opens the chat a notification points at, once the people are known. */
    fun handleChatIntent(peerId: String?) {
        // Blank ids are ignored. An unknown peer is kept in pendingChatPeerId until sign-in loads
        // people.
        if (peerId.isNullOrBlank()) return
        val person = _state.value.people.firstOrNull { it.id == peerId }
        if (person == null) pendingChatPeerId = peerId else openChat(person)
    }

    fun sendText(peerId: String, text: String): Boolean {
        val body = text.trim()
        if (body.isEmpty()) return false
        // True only when the socket took the payload. This method adds nothing to the local chat
        // list.
        return runCatching {
            sendControl(JSONObject().put("type", "chat.send").put("recipientId", peerId).put("body", body))
        }.onFailure(::showError).isSuccess
    }

    fun editMessage(messageId: String, text: String): Boolean {
        val body = text.trim()
        if (body.isEmpty()) return false
        // Same flow as sendText. The local copy changes only through a later chat.edited event.
        return runCatching {
            sendControl(JSONObject().put("type", "chat.edit").put("messageId", messageId).put("body", body))
        }.onFailure(::showError).isSuccess
    }

    /** Deletes the message for this user only; the peer keeps it. */
    fun deleteMessageForMe(message: ChatMessage) {
        // The local copy is removed only after the socket accepts the delete.
        runCatching { sendControl(JSONObject().put("type", "chat.delete").put("messageId", message.id)) }
            .onSuccess { removeMessage(peerOf(message), message.id) }
            .onFailure(::showError)
    }

    internal fun markChatRead(peerId: String) {
        // The unread badge is cleared even when the read receipt below cannot be sent. That
        // failure is ignored.
        updatePerson(peerId) { it.copy(unreadCount = 0) }
        runCatching { sendControl(JSONObject().put("type", "chat.read").put("peerId", peerId)) }
    }

    fun receivePushMessage(message: ChatMessage, senderName: String) {
        // A push for a message already stored stops here, so a message that also came over the
        // socket is not counted or notified twice. The chat is keyed by sender and is created even
        // if it was never loaded.
        if (!storeMessage(message.senderId, message, ReceivePushMessageCreatedAtComparator())) return
        // With that chat on screen the push adds no badge and no notification.
        if (isChatInFront(message.senderId)) return
        updatePerson(message.senderId) { it.copy(unreadCount = it.unreadCount + 1) }
        notifyMessage(message, senderName)
    }

    private fun notifyMessage(message: ChatMessage, senderName: String) {
        // Missed-call messages show a fixed text instead of their body.
        val text = if (message.kind == ChatMessageKind.MISSED_CALL) "Пропущенный звонок" else message.body
        ChatMessageNotifier.show(appContext, message.senderId, senderName, text)
    }

    private fun receiveMessage(message: ChatMessage) {
        val peerId = peerOf(message)
        // A duplicate id stops here. Messages the user sent, coming back from the server, are
        // stored under the recipient but add no unread count.
        if (!storeMessage(peerId, message, HandleControlCreatedAtComparator())) return
        if (message.senderId == _state.value.me?.id) return
        // With the chat open, the message is marked read at once instead of counting as unread.
        if (isChatInFront(peerId)) {
            markChatRead(peerId)
            return
        }
        updatePerson(peerId) { it.copy(unreadCount = it.unreadCount + 1) }
        // With the socket still open in the background no push comes for this message.
        if (!inFront) notifyMessage(message, _state.value.people.firstOrNull { it.id == peerId }?.name ?: "Собеседник")
    }

    /** Adds a message in order; false when it was already there. */
    private fun storeMessage(peerId: String, message: ChatMessage, order: Comparator<ChatMessage>): Boolean {
        // added is set inside the update lambda. Example: a chat holding ids a and b and a new
        // message b gives false, and the state stays as it was.
        var added = false
        _state.update { state ->
            val list = state.messages[peerId].orEmpty()
            added = list.none { it.id == message.id }
            if (!added) state else state.copy(messages = state.messages + (peerId to (list + message).sortedWith(order)))
        }
        return added
    }

    private fun removeMessage(peerId: String, messageId: String) = updateChat(peerId) { list -> list.filter { it.id != messageId } }

    /** Changes a loaded chat's messages; a chat not loaded yet is left alone. */
    private fun updateChat(peerId: String, change: (List<ChatMessage>) -> List<ChatMessage>) = _state.update { state ->
        val list = state.messages[peerId] ?: return@update state
        state.copy(messages = state.messages + (peerId to change(list)))
    }

    /**
     * True only while the app is visible and the open Chat or Media screen belongs to that peer.
     */
    private fun isChatInFront(peerId: String): Boolean {
        val screen = _state.value.screen
        return inFront && ((screen as? AppScreen.Chat)?.peerId == peerId || (screen as? AppScreen.Media)?.peerId == peerId)
    }

    /**
     * Example: for a message the user sent, the peer is its recipient; for any other message, its
     * sender.
     */
    private fun peerOf(message: ChatMessage): String =
        if (message.senderId == _state.value.me?.id) message.recipientId else message.senderId

    /**
     * An id that is not in people leaves the list unchanged.
     */
    private fun updatePerson(id: String, change: (Person) -> Person) = _state.update { state ->
        state.copy(people = state.people.map { if (it.id == id) change(it) else it })
    }

    // Photos, videos and voice messages

    fun sendMedia(uris: List<Uri>, peerId: String) {
        // Without a session or with an empty selection nothing starts and sendingMedia stays
        // false.
        val authToken = token ?: return
        if (uris.isEmpty()) return
        _state.update { it.copy(sendingMedia = true) }
        scope.launch { sendAttachments(uris, authToken, peerId) }
    }

    /** A JPEG of the video's first frame, scaled and compressed under the preview limit. */
    internal fun createVideoPreview(uri: Uri): File? = runCatching {
        // The retriever is released in finally, even when reading fails. A video with no frame
        // returns null from the function.
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(appContext, uri)
            retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            retriever.release()
        } ?: return null
        // Example: 1920x1080 gives scale 640/1920, so the frame becomes 640x360. Smaller frames
        // keep their size, since scale is capped at 1. Each side is at least 1 pixel.
        val scale = minOf(1f, PREVIEW_MAX_SIDE.toFloat() / maxOf(frame.width, frame.height))
        val scaled = Bitmap.createScaledBitmap(frame, maxOf(1, (frame.width * scale).toInt()), maxOf(1, (frame.height * scale).toInt()), true)
        val file = File(appContext.cacheDir, "preview-${UUID.randomUUID()}.jpg")
        // Quality goes 85, 70, 55, 40, 25 while the file is still at or over the limit. After the
        // pass at 25 the loop stops.
        var quality = 85
        do {
            file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            quality -= 15
        } while (file.length() >= PREVIEW_MAX_BYTES && quality > 10)
        // Only a non-empty file under the byte limit is returned; otherwise the result is null.
        file.takeIf { it.length() in 1 until PREVIEW_MAX_BYTES }
    }.getOrNull()

    fun loadPreview(attachment: MediaAttachment) {
        val authToken = token ?: return
        var start = false
        // start becomes true only when the preview is neither loaded nor loading, so repeated
        // calls trigger a single download.
        _state.update {
            start = attachment.id !in it.mediaPreviews && attachment.id !in it.mediaPreviewLoading
            if (start) it.copy(mediaPreviewLoading = it.mediaPreviewLoading + attachment.id) else it
        }
        if (!start) return
        scope.launch {
            runCatching {
                val preview = attachment.preview
                // The server's small preview is used when it exists. Otherwise the full attachment
                // is downloaded and decoded.
                val file = if (preview != null) {
                    api.downloadAttachmentPreview(currentRegion(), authToken, preview, File(mediaDir(), "${attachment.id}.preview.jpg"))
                } else {
                    downloadFile(attachment, authToken)
                }
                // inSampleSize 4 decodes at a quarter of the width and height. A file that cannot
                // be decoded gives null, and that preview can be requested again.
                BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 4 })
            }.onSuccess { bitmap ->
                _state.update {
                    it.copy(
                        mediaPreviewLoading = it.mediaPreviewLoading - attachment.id,
                        mediaPreviews = if (bitmap != null) it.mediaPreviews + (attachment.id to bitmap) else it.mediaPreviews,
                    )
                }
            }.onFailure { throwable ->
                _state.update { it.copy(mediaPreviewLoading = it.mediaPreviewLoading - attachment.id) }
                DiagnosticLog.warn("chat.preview.failed", mapOf("errorClass" to throwable.javaClass.simpleName))
            }
        }
    }

    fun openMedia(peerId: String, attachment: MediaAttachment) {
        // The Media screen opens first. Without a session it just shows what is already cached.
        _state.update { it.copy(screen = AppScreen.Media(peerId, attachment.id)) }
        val authToken = token ?: return
        var start = false
        // Same dedupe as loadPreview: a file already recorded or loading is not downloaded again.
        _state.update {
            start = attachment.id !in it.mediaFiles && attachment.id !in it.mediaLoading
            if (start) it.copy(mediaLoading = it.mediaLoading + attachment.id) else it
        }
        if (!start) return
        scope.launch {
            runCatching { downloadFile(attachment, authToken) }
                .onFailure(::showError)
            // The loading mark is cleared after success or failure.
            _state.update { it.copy(mediaLoading = it.mediaLoading - attachment.id) }
        }
    }

    fun saveToGallery(attachment: MediaAttachment) {
        val authToken = token ?: return
        // A save already running for this attachment makes repeated taps return here.
        if (attachment.id in _state.value.mediaSaving) return
        _state.update { it.copy(mediaSaving = it.mediaSaving + attachment.id) }
        scope.launch {
            runCatching {
                val file = downloadFile(attachment, authToken)
                // The collection follows the attachment's video or audio flag and defaults to
                // images.
                val collection = when {
                    attachment.isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    attachment.isAudio -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, attachment.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, attachment.mimeType)
                }
                val resolver = appContext.contentResolver
                // insert returns null when no row could be created, and openOutputStream may also
                // return null. Both cases throw so the user sees an error.
                val target = resolver.insert(collection, values) ?: throw IllegalStateException("Галерея недоступна")
                resolver.openOutputStream(target)?.use { output -> file.inputStream().use { it.copyTo(output) } }
                    ?: throw IllegalStateException("Галерея недоступна")
            }.onSuccess {
                withContext(Dispatchers.Main) { saveAttachmentToGallery() }
            }.onFailure(::showError)
            // The saving mark is cleared after success or failure.
            _state.update { it.copy(mediaSaving = it.mediaSaving - attachment.id) }
        }
    }

    private suspend fun downloadFile(attachment: MediaAttachment, authToken: String): File {
        // A path already recorded is reused only if the file still exists. Otherwise the
        // attachment is downloaded again.
        _state.value.mediaFiles[attachment.id]?.let { path -> File(path).takeIf { it.isFile }?.let { return it } }
        // The file is named by attachment id in the media folder, so a repeat download writes to
        // the same file.
        val file = api.downloadAttachment(currentRegion(), authToken, attachment, File(mediaDir(), attachment.id))
        _state.update { it.copy(mediaFiles = it.mediaFiles + (attachment.id to file.path)) }
        return file
    }

    /**
     * mkdirs runs on each call, so a deleted folder is created again before use.
     */
    private fun mediaDir(): File = File(appContext.filesDir, "media").apply { mkdirs() }

    fun startVoiceRecording() {
        // Only one recording runs at a time, and a second start is ignored.
        if (voiceRecorder != null) return
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            _state.update { it.copy(error = "Разрешите доступ к микрофону") }
            return
        }
        val file = File(appContext.cacheDir, "voice-${UUID.randomUUID()}.m4a")
        // The Context constructor exists only from Android 12 (S). Older versions use the
        // deprecated no-argument one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appContext) else @Suppress("DEPRECATION") MediaRecorder()
        runCatching {
            // MediaRecorder requires this order: source, format, encoder and output, then prepare
            // and start. Any failure releases the recorder and deletes the file.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(64_000)
            recorder.setOutputFile(file.path)
            recorder.prepare()
            recorder.start()
        }.onSuccess {
            voiceRecorder = recorder
            voiceFile = file
            _state.update { it.copy(recordingVoice = true) }
        }.onFailure {
            recorder.release()
            file.delete()
            showError(it)
        }
    }

    fun stopVoiceRecording(peerId: String) {
        val recorder = voiceRecorder ?: return
        val file = voiceFile ?: return
        // Fields are cleared first, so the next recording can start even if stopping fails.
        voiceRecorder = null
        voiceFile = null
        // stop throws when nothing usable was recorded, for example after a very short tap. That
        // file is then deleted instead of sent.
        val recorded = runCatching { recorder.stop() }.isSuccess
        recorder.release()
        _state.update { it.copy(recordingVoice = false) }
        val authToken = token
        // Without a session the recording is also discarded.
        if (!recorded || authToken == null) {
            file.delete()
            return
        }
        _state.update { it.copy(sendingMedia = true) }
        scope.launch { finishVoiceMessage(file, authToken, peerId) }
    }

    // Calls

    fun invite(person: Person, withVideo: Boolean) {
        // A new call is refused while another call is not ENDED. An ended call still on screen
        // does not block it.
        if (_state.value.call.let { it != null && it.phase != CallPhase.ENDED }) return
        val session = CallSession(UUID.randomUUID().toString(), person, CallPhase.RINGING, withVideo)
        showCall(session)
        runCatching {
            sendControl(
                JSONObject().put("type", "call.invite").put("callId", session.id)
                    .put("recipientId", person.id).put("withVideo", withVideo)
            )
        }.onFailure {
            endCall()
            showError(it)
            return
        }
        tones.startRingback()
        scope.launch {
            // After 45 seconds the call is hung up only if this same call is still RINGING.
            // Answered or replaced calls are left alone.
            delay(RING_TIMEOUT_MS)
            if (_state.value.call?.let { it.id == session.id && it.phase == CallPhase.RINGING } == true) hangUp()
        }
    }

    private fun receiveCall(json: JSONObject) {
        val callId = json.getString("callId")
        val callerId = json.getString("callerId")
        // A missing withVideo flag counts as a video call.
        val withVideo = json.optBoolean("withVideo", true)
        // Busy case: an invite for a different call while one is live is declined. A repeated
        // invite for the current call is shown again.
        if (_state.value.call.let { it != null && it.phase != CallPhase.ENDED && it.id != callId }) {
            sendOrQueue(JSONObject().put("type", "call.decline").put("callId", callId))
            return
        }
        val person = callPeer(callerId, json.optString("callerName"))
        showCall(CallSession(callId, person, CallPhase.INCOMING, withVideo))
        // A notification is shown only when the app is not visible.
        if (!inFront) IncomingCallNotifier.show(appContext, callId, callerId, person.name, withVideo)
    }

    /** A call handed over by the notification's screen or its accept button. */
    fun handleIncomingIntent(callId: String?, callerId: String?, callerName: String?, withVideo: Boolean, accepted: Boolean) {
        // Intents without a call id or caller id are ignored.
        if (callId.isNullOrBlank() || callerId.isNullOrBlank()) return
        val current = _state.value.call
        // A different call is ignored while another call is live. For the current call only the
        // Call screen is brought up.
        if (current?.id != callId) {
            if (current != null && current.phase != CallPhase.ENDED) return
            showCall(CallSession(callId, callPeer(callerId, callerName), CallPhase.INCOMING, withVideo))
        } else {
            _state.update { it.copy(screen = AppScreen.Call) }
        }
        // The accept is queued if the socket is not open yet. Media starts once a token exists,
        // through finishAuthentication.
        if (accepted) acceptCall()
        ensureAuthenticated()
    }

    fun acceptCall() {
        // Only an INCOMING call can be accepted. Any other phase returns here.
        val session = _state.value.call?.takeIf { it.phase == CallPhase.INCOMING } ?: return
        IncomingCallNotifier.cancel(appContext, session.id)
        sendOrQueue(JSONObject().put("type", "call.accept").put("callId", session.id))
        val connecting = session.copy(phase = CallPhase.CONNECTING)
        _state.update { it.copy(call = connecting) }
        startMedia(connecting)
    }

    fun declineCall() {
        // Declines whatever call is shown, in any phase.
        val session = _state.value.call ?: return
        declineFromNotification(session.id)
    }

    fun declineFromNotification(callId: String) {
        IncomingCallNotifier.cancel(appContext, callId)
        // The decline is queued when offline, and the local call ends only if it is the same call.
        sendOrQueue(JSONObject().put("type", "call.decline").put("callId", callId))
        if (_state.value.call?.id == callId) endCall()
        ensureAuthenticated()
    }

    fun hangUp() {
        val session = _state.value.call ?: return
        // The end signal is sent or queued before local teardown, so the peer hears of it even
        // when the socket is down.
        sendOrQueue(JSONObject().put("type", "call.end").put("callId", session.id))
        endCall()
    }

    /**
     * The engine's audio callback reads this flag for each packet, so muting takes effect without
     * restarting media.
     */
    fun toggleMute() = _state.update { it.copy(muted = !it.muted) }

    fun toggleCamera() {
        val session = _state.value.call ?: return
        _state.update { it.copy(cameraEnabled = !it.cameraEnabled) }
        // The new camera flag is read after the update, so the peer gets the value the UI now
        // shows.
        sendOrQueue(JSONObject().put("type", "call.camera").put("callId", session.id).put("enabled", _state.value.cameraEnabled))
    }

    fun switchCamera() = _state.update { it.copy(frontCamera = !it.frontCamera) }

    /** Turns an audio call into a video call on both sides. */
    fun enableVideo() {
        // Only an audio call can be upgraded to video.
        val session = _state.value.call?.takeIf { !it.withVideo } ?: return
        _state.update { it.copy(call = session.copy(withVideo = true), cameraEnabled = true) }
        mediaClient?.enableVideo()
        sendOrQueue(JSONObject().put("type", "call.video").put("callId", session.id))
    }

    fun setVideoQualityPreference(value: VideoQualityPreference) {
        // The choice is saved, so later sessions and calls start with it.
        prefs.edit().putString(KEY_VIDEO_QUALITY, value.wireValue).apply()
        _state.update { it.copy(videoQualityPreference = value) }
        mediaClient?.setVideoQualityPreference(value)
    }

    fun maximizeVolume(): Boolean = audioEngine?.maximizeOutputVolume() == true

    fun onCameraSurfaceRequested(request: SurfaceRequest) {
        // With no encoder running, CameraX is told that no surface will come.
        videoEncoder?.onSurfaceRequested(request) ?: request.willNotProvideSurface()
    }

    fun setRemoteSurface(surface: Surface?) {
        // Kept for a decoder created later, and handed to the current decoder if there is one.
        remoteSurface = surface
        videoDecoder?.setOutputSurface(surface)
    }

    /**
     * Unknown callers get a temporary Person built from the invite, named "Собеседник" when the
     * name is blank.
     */
    private fun callPeer(id: String, name: String?): Person =
        _state.value.people.firstOrNull { it.id == id }
            ?: Person(id, name?.trim().orEmpty().ifBlank { "Собеседник" }, currentRegion(), online = true, lastSeen = 0L)

    /**
     * Each call starts unmuted, with camera flags from the call type, and with the remote video
     * and stats reset.
     */
    private fun showCall(session: CallSession) = _state.update {
        it.copy(
            call = session, screen = AppScreen.Call, muted = false, cameraEnabled = session.withVideo,
            remoteCameraEnabled = session.withVideo, remoteVideoReady = false, receiveKbps = 0, videoFps = 0,
        )
    }

    private fun startMedia(session: CallSession) {
        // Without a token no media starts, and finishAuthentication starts it later for a
        // CONNECTING call.
        val authToken = token ?: return
        // Any earlier media is torn down first, so only one client, engine, encoder and decoder
        // set exists.
        stopMedia()
        val engine = AudioCallEngine(appContext)
        val encoder = SurfaceH264VideoEncoder { frame -> mediaClient?.sendVideo(frame) }
        // When decoding fails, the peer is asked to drop its sending quality to LOW.
        val decoder = H264VideoDecoder(
            onFrameRendered = ::onRemoteFrame,
            onDecodeFailure = { _, _ ->
                sendOrQueue(JSONObject().put("type", "call.video-limit").put("callId", session.id).put("profile", VideoQualityProfile.LOW.name))
            },
        )
        // A surface set before this call began is handed to the new decoder.
        decoder.setOutputSurface(remoteSurface)
        videoEncoder = encoder
        videoDecoder = decoder
        audioEngine = engine
        val client = CallMediaClient(
            api, currentRegion(), authToken, session.id, session.withVideo,
            onAudio = AppRepositoryMediaClientPlay(engine),
            onVideo = decoder::decode,
            onVideoQuality = { quality ->
                encoder.setQuality(quality)
                _state.update { it.copy(videoQuality = quality) }
            },
            onVideoReset = { encoder.requestKeyFrame() },
            onAudioHealth = AppRepositoryMediaClientUpdateNetworkHealth(engine),
            onReceiveBitrate = { kbps -> _state.update { it.copy(receiveKbps = kbps) } },
            onConnectionState = ::onMediaConnectionState,
        )
        client.setVideoQualityPreference(_state.value.videoQualityPreference)
        mediaClient = client
        // Audio capture starts last, after mediaClient is set, so the first packets have a client
        // to go to.
        engine.start { packet -> if (!_state.value.muted) client.sendAudio(packet) }
    }

    private fun onMediaConnectionState(value: MediaConnectionState) {
        val session = _state.value.call ?: return
        when (value) {
            MediaConnectionState.CONNECTED -> {
                // The restored tone plays only when coming back from RECONNECTING, not on the
                // first connect.
                if (session.phase == CallPhase.RECONNECTING) tones.playConnectionRestored()
                _state.update { it.copy(call = it.call?.copy(phase = CallPhase.ACTIVE)) }
            }
            MediaConnectionState.RECONNECTING -> {
                tones.playConnectionLost()
                _state.update { it.copy(call = it.call?.copy(phase = CallPhase.RECONNECTING)) }
            }
            MediaConnectionState.CONNECTING -> Unit
        }
    }

    @Synchronized
    private fun onRemoteFrame(width: Int, height: Int, rotationQuarter: Int) {
        val now = SystemClock.elapsedRealtime()
        framesInWindow++
        if (fpsWindowStart == 0L) fpsWindowStart = now
        val elapsed = now - fpsWindowStart
        val fps = if (elapsed >= 1000L) (framesInWindow * 1000L / elapsed).toInt().also {
            framesInWindow = 0
            fpsWindowStart = now
        } else null
        _state.update {
            it.copy(
                remoteVideoReady = true, remoteVideoWidth = width, remoteVideoHeight = height,
                remoteVideoRotationQuarter = rotationQuarter, videoFps = fps ?: it.videoFps,
            )
        }
    }

    private fun stopMedia() {
        // The client closes before the engine and codecs stop, and all fields are then cleared, so
        // callbacks find no stale objects.
        mediaClient?.close()
        audioEngine?.stop()
        videoEncoder?.close()
        videoDecoder?.close()
        mediaClient = null
        audioEngine = null
        videoEncoder = null
        videoDecoder = null
        framesInWindow = 0
        fpsWindowStart = 0L
    }

    private fun endCall() {
        // Does nothing when no call exists.
        val session = _state.value.call ?: return
        tones.stopAll()
        stopMedia()
        val ended = session.copy(phase = CallPhase.ENDED)
        // ENDED stays on screen for CALL_ENDED_SHOWN_MS.
        _state.update { it.copy(call = ended, remoteVideoReady = false, receiveKbps = 0, videoFps = 0) }
        scope.launch {
            delay(CALL_ENDED_SHOWN_MS)
            // The call is cleared only if it still equals this ended session. A new call shown
            // meanwhile is kept, and the screen returns to Contacts only if it is still Call.
            _state.update {
                if (it.call != ended) it else it.copy(call = null, screen = if (it.screen == AppScreen.Call) AppScreen.Contacts else it.screen)
            }
        }
    }

    // Settings: updates and user management

    fun checkForUpdate() {
        _state.update { it.copy(updateMessage = "Проверка обновлений…") }
        scope.launch {
            runCatching { api.appVersion(currentRegion()) }
                .onSuccess { update ->
                    val newer = update.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
                    _state.update {
                        it.copy(
                            availableUpdate = newer,
                            updateMessage = if (newer != null) "Доступна версия ${newer.versionName}" else "Установлена последняя версия",
                        )
                    }
                }
                .onFailure { throwable -> _state.update { it.copy(updateMessage = "Не удалось проверить обновления: ${humanError(throwable)}") } }
        }
    }

    fun installUpdate() {
        val update = _state.value.availableUpdate ?: return
        // The download URL is the region's base URL plus the server's path.
        updates.start(update, currentRegion().baseUrl + update.downloadPath)
    }

    fun resumePendingUpdate() = updates.resume()

    fun handleInstallStatus(intent: Intent) = updates.onInstallStatus(intent)

    internal fun onUpdateState(status: UpdateStatus, message: String?) =
        _state.update { it.copy(updateStatus = status, updateMessage = message) }

    fun openUserManagement() {
        _state.update { it.copy(screen = AppScreen.UserManagement) }
        val authToken = token ?: return
        scope.launch {
            // The full list is reloaded here.
            runCatching { api.users(currentRegion(), authToken) }
                .onSuccess { (me, people) ->
                    _state.update { state ->
                        val unread = state.people.associate { it.id to it.unreadCount }
                        state.copy(me = me, people = people.filter { it.id != me.id }.map { it.copy(unreadCount = unread[it.id] ?: it.unreadCount) })
                    }
                }
                .onFailure(::showError)
        }
    }

    fun deleteUser(person: Person) {
        val authToken = token ?: return
        scope.launch {
            runCatching { api.deleteUser(currentRegion(), authToken, person.id) }
                .onSuccess { _state.update { it.copy(people = it.people.filter { p -> p.id != person.id }, messages = it.messages - person.id) } }
                .onFailure(::showError)
        }
    }

    // Device key: EC P-256, kept in the app's private preferences.
    private fun signingKeys(): KeyPair {
        // The stored pair is decoded as X.509 public and PKCS#8 private bytes. If either is
        // missing, a fresh 256-bit EC pair is made and nothing is saved here.
        val privateKey = prefs.getString(KEY_PRIVATE_KEY, null)
        val publicKey = prefs.getString(KEY_PUBLIC_KEY, null)
        if (privateKey != null && publicKey != null) {
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))),
            )
        }
        return KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    }

    /**
     * These strings are the preference keys; renaming one loses the value stored under it.
     */
    private companion object {
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_PRIVATE_KEY = "privateKey"
        const val KEY_PUBLIC_KEY = "publicKey"
        const val KEY_REGION = "region"
        const val KEY_FCM_FID = "fcmFid"
        const val KEY_VIDEO_QUALITY = "videoQuality"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        const val DIAGNOSTICS_DELAY_MS = 5_000L
        const val RING_TIMEOUT_MS = 45_000L
        const val CALL_ENDED_SHOWN_MS = 1_500L
        const val PREVIEW_MAX_SIDE = 640
        const val PREVIEW_MAX_BYTES = 1024L * 1024L
    }
}
