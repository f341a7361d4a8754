/*
 * Builds a localized error message from an exception. A NullPointerException maps to a fixed
 * unknown-error key, and any other exception supplies one text argument taken from itself or its
 * cause chain.
 */
package jetbrains.youtrack.integration.misc

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LogicException

fun createLocalizationObject(e: Exception): LocalizationObject {
    return if (e is NullPointerException) {
        LocalizationObject("TeamcityRest.Unknown_error")
    } else {
        LocalizationObject("TeamcityRest.Error_caused_by_{0}",
                *arrayOf<Any?>(createExceptionPresentations(e)))
    }
}

/**
 * A LogicException gives its own message. Failing that, a grandcause gives the deepest cause
 * reached within 10 further steps as class name plus message, or the grandcause's message if that
 * is empty. Otherwise the direct cause's message is used, then the exception's own.
 */
private fun createExceptionPresentations(e: Exception): String? {
    if (e is LogicException) {
        return e.message
    }
    e.cause?.cause?.let {
        var kindaCause: Throwable = it
        var deeperCause: Throwable = it
        var i = 0
        while (deeperCause.cause != null
                && deeperCause.cause !== deeperCause
                && i++ < 10) {
            deeperCause = deeperCause.cause!!
        }

        val message = deeperCause.message
        if (message == null || message.isEmpty())
            return kindaCause.message

        return deeperCause.javaClass.name + ":" + deeperCause.message
    }
    e.cause?.let {
        return it.message
    }
    return e.message
}
