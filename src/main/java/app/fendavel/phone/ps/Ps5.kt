/*
 * Wraps the Chiaki bindings for PS5 Remote Play and keeps the linked console and account ID in a
 * private SharedPreferences file named "ps5". discover() reports PS5 hosts only. register() links
 * to a host with an account ID and PIN, and its callback can return a PsConsole for save() to
 * persist. saved() restores that console, and wakeup() reuses its credential. While registering,
 * Chiaki's log lines are recorded so failureOf() can turn a failed attempt into a LinkResult. A
 * guard ensures the completion callback runs once.
 */
package app.fendavel.phone.ps

import android.content.Context
import android.util.Log
import app.fendavel.core.PsLinkFailureKind
import app.fendavel.core.psLinkFailure
import app.fendavel.core.psPinOf
import app.fendavel.phone.ps.chiaki.ChiakiLog
import app.fendavel.phone.ps.chiaki.CreateError
import app.fendavel.phone.ps.chiaki.DiscoveryHost
import app.fendavel.phone.ps.chiaki.DiscoveryService
import app.fendavel.phone.ps.chiaki.DiscoveryServiceOptions
import app.fendavel.phone.ps.chiaki.Regist
import app.fendavel.phone.ps.chiaki.RegistEventCanceled
import app.fendavel.phone.ps.chiaki.RegistEventFailed
import app.fendavel.phone.ps.chiaki.RegistEventSuccess
import app.fendavel.phone.ps.chiaki.RegistInfo
import app.fendavel.phone.ps.chiaki.Target
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * PS5 Remote Play helpers: the saved console and account ID, discovery, wake-up and
 * registration.
 */
object Ps5 {

    private const val TAG = "Ps5"
    /**
     * This is the port the discovery broadcast address uses.
     */
    private const val DISCOVERY_PORT = 987

    // ---- persisted state ---------------------------------------------------------------

    fun saved(ctx: Context): PsConsole? =
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE)
            .getString("console", null)?.let { PsConsole.fromJson(it) }

    /**
     * Passing null deletes the stored console rather than writing an empty value. Android's
     * apply() writes to disk asynchronously.
     */
    fun save(ctx: Context, c: PsConsole?) {
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE).edit().apply {
            if (c == null) remove("console") else putString("console", c.toJson())
        }.apply()
    }

    /**
     * Returns an empty string, never null, when no ID has been saved.
     */
    fun accountId(ctx: Context): String =
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE).getString("account_id", "") ?: ""

    /**
     * The ID is stored exactly as given; register() later requires its account ID to be Base64
     * that decodes to 8 bytes.
     */
    fun saveAccountId(ctx: Context, id: String) {
        ctx.getSharedPreferences("ps5", Context.MODE_PRIVATE).edit().putString("account_id", id).apply()
    }

    // ---- discovery ---------------------------------------------------------------------

    /**
     * Starts discovery broadcasting on 255.255.255.255; the callback only gets PS5 hosts.
     * Returns null when the service could not be created.
     */
    fun discover(found: (List<DiscoveryHost>) -> Unit): DiscoveryService? {
        // The PS5 filter runs inside the callback, so the caller never sees other hosts. A
        // CreateError from the constructor is logged and returned as null.
        return try {
            DiscoveryService(
                DiscoveryServiceOptions(
                    4u,
                    3u,
                    500u,
                    InetSocketAddress("255.255.255.255", DISCOVERY_PORT),
                )
            ) { hosts -> found(hosts.filter { it.isPS5 }) }
        } catch (e: CreateError) {
            Log.e(TAG, "discovery failed: $e")
            null
        }
    }

    /** Wakes the console with its stored credential; does nothing when there is none. */
    fun wakeup(c: PsConsole) {
        // The property is read once into a local, so the null check applies to the very value that
        // is passed on.
        val credential = c.credential
        if (credential != null) {
            DiscoveryService.wakeup(null, c.host, credential, true)
        }
    }

    // ---- registration ------------------------------------------------------------------

    /** The PIN parsed from the typed text, or null if it isn't one. */
    fun pinOf(typed: String): Int? = psPinOf(typed)?.toInt()

    /**
     * LINKED only comes from a successful event that yields a console. FAILED also covers an
     * incomplete success answer and a registration that could not start.
     */
    enum class LinkResult { LINKED, WRONG_PIN, SCREEN_CLOSED, NOT_FOUND, ACCOUNT, CANCELED, FAILED }

    /** Classifies a linking failure from the Chiaki log lines the registration produced. */
    fun failureOf(log: List<String>): LinkResult = when (psLinkFailure(log)) {
        PsLinkFailureKind.WRONG_PIN -> LinkResult.WRONG_PIN
        PsLinkFailureKind.ACCOUNT -> LinkResult.ACCOUNT
        PsLinkFailureKind.SCREEN_CLOSED -> LinkResult.SCREEN_CLOSED
        PsLinkFailureKind.NOT_FOUND -> LinkResult.NOT_FOUND
        // Any failure the log does not match goes to the generic FAILED.
        PsLinkFailureKind.OTHER -> LinkResult.FAILED
    }

    /**
     * One full registration attempt. `done` fires at most once, possibly from the SDK's
     * thread; it also reports a bad account ID and a registration that could not start.
     */
    fun register(
        host: String,
        accountIdB64: String,
        pin: Int,
        log: (String) -> Unit,
        done: (LinkResult, PsConsole?) -> Unit,
    ): Regist? {
        // A Base64 decoding error becomes null, so it is handled by the same check below.
        val accountId = try {
            Base64.getDecoder().decode(accountIdB64.trim())
        } catch (_: IllegalArgumentException) {
            null
        }
        // The ID must decode to exactly 8 bytes, which is 12 Base64 characters ending in one '='.
        // When it doesn't, done fires synchronously on the caller's thread and no Regist is
        // created.
        if (accountId == null || accountId.size != 8) {
            log("bad account ID")
            done(LinkResult.ACCOUNT, null)
            return null
        }
        val info = RegistInfo(
            target = Target.PS5_1,
            host = host,
            broadcast = false,
            psnOnlineId = null,
            psnAccountId = accountId,
            pin = pin,
        )
        // Keep the log lines so a failure can be classified from them.
        val logLines = CopyOnWriteArrayList<String>()
        // The mask keeps every level except VERBOSE by ANDing ALL with VERBOSE's inverted bits.
        // Each formatted line is both stored and forwarded to the caller's log.
        val logger = ChiakiLog(ChiakiLog.Level.ALL.value and ChiakiLog.Level.VERBOSE.value.inv()) { level, msg ->
            val line = ChiakiLog.formatLog(level, msg)
            // CopyOnWriteArrayList accepts appends from the logging thread while failureOf
            // iterates the list.
            logLines.add(line)
            log(line)
        }
        val doneOnce = AtomicBoolean(false)
        // compareAndSet admits only the first caller, whether that is an SDK event or the
        // CreateError path below. Any later call is dropped.
        fun finish(result: LinkResult, console: PsConsole?) {
            if (doneOnce.compareAndSet(false, true)) done(result, console)
        }
        return try {
            Regist(info, logger) { ev ->
                when (ev) {
                    is RegistEventSuccess -> {
                        val r = ev.host
                        // host is the address this attempt used, not a value from the answer. If
                        // construction throws, the result is FAILED with no console, so the
                        // exception does not propagate out of the SDK callback.
                        val console = try {
                            PsConsole(
                                host = host,
                                nickname = r.serverNickname ?: "",
                                mac = r.serverMac,
                                rpRegistKey = r.rpRegistKey,
                                rpKey = r.rpKey,
                            )
                        } catch (e: Exception) {
                            Log.e(TAG, "linked, but the answer is incomplete", e)
                            null
                        }
                        finish(if (console != null) LinkResult.LINKED else LinkResult.FAILED, console)
                    }
                    RegistEventCanceled -> finish(LinkResult.CANCELED, null)
                    // A failure carries no details of its own, so it is classified from the log
                    // lines collected up to this point.
                    RegistEventFailed -> finish(failureOf(logLines), null)
                }
            }
        } catch (e: CreateError) {
            // The constructor threw, so no event will arrive. finish reports FAILED, and the
            // caller receives null instead of a Regist.
            log("registration failed to start: $e")
            finish(LinkResult.FAILED, null)
            null
        }
    }
}
