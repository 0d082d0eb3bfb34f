/*
 * Wraps the core's account sign-in functions. The login address and the redirect check pass
 * straight through, and accountId turns any core failure into an IOException carrying its reason.
 */
package app.fendavel.phone.ps

import app.fendavel.core.CoreException
import app.fendavel.core.psnAccount
import app.fendavel.core.psnIsRedirect
import app.fendavel.core.psnLoginUrl

import java.io.IOException

/**
 * The account sign-in flow: open [loginUrl], recognise the redirect, then trade the code
 * it carries for an account id.
 */
object Psn {
    val loginUrl: String get() = psnLoginUrl()

    fun isRedirect(url: String): Boolean = psnIsRedirect(url)

    /** Throws [IOException] when the core cannot resolve the account. */
    @Throws(IOException::class)
    fun accountId(code: String): String = try {
        psnAccount(code).accountId
    } catch (e: CoreException) {
        // A Failed error contributes its reason. Any other CoreException falls back to its
        // toString.
        throw IOException((e as? CoreException.Failed)?.reason ?: e.toString())
    }
}
