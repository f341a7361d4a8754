/*
 * Function object that maps a parse error to its message text.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.youtrack.api.parser.ParseError

internal object BuildsIntegrationServiceParseErrorMessage : (ParseError) -> CharSequence {

    override fun invoke(it: ParseError) = it.message

}
