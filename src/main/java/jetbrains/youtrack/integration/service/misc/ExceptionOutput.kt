/*
 * Turns an exception into a localized message object: a NullPointerException gets a generic
 * unknown-error key, and any other exception gets a key whose one argument describes its cause
 * chain.
 */
package jetbrains.youtrack.integration.service.misc

import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.l10n.LocalizationObject

fun createLocalizationObject(e: Exception): LocalizationObject {
    return if (e is NullPointerException) {
        LocalizationObject(
                "TeamcityRest.Unknown_error"
        )
    } else {
        LocalizationObject(
                "TeamcityRest.Error_caused_by_{0}",
                (createExceptionPresentations(e) ?: "")
        )
    }
}

/**
 * A LogicException gives its own message, an exception with no cause gives its message, and one
 * level of cause gives that cause's message. For deeper chains, e→A→B→C starts at B and walks to
 * C, taking ten steps at most and stopping at a self-referencing cause. The result is "C's
 * class:C's message", or B's message if C's message is empty.
 */
private fun createExceptionPresentations(e: Exception): String? {
    if (e is LogicException) return e.message
    var errOutput: String? = e.message

    var cause: Throwable? = e.cause
    if (cause == null) {
        return errOutput
    }

    errOutput = cause.message
    cause = cause.cause
    if (cause == null) {
        return errOutput
    }

    // walk down to the innermost cause, at most 10 levels deep
    var ourCause: Throwable = cause
    var i = 0
    while (ourCause.cause != null && ourCause.cause !== ourCause && i++ < 10) {
        ourCause = ourCause.cause!!
    }
    val originalMessage = ourCause.message
    if (originalMessage == null || originalMessage.isEmpty()) {
        errOutput = cause.message
    } else {
        errOutput = ourCause.javaClass.name + ":" + ourCause.message
    }
    return errOutput
}
