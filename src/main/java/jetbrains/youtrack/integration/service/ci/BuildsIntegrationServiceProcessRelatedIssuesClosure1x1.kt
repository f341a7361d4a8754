package jetbrains.youtrack.integration.service.ci

import jetbrains.youtrack.api.parser.ParseError

internal object BuildsIntegrationServiceProcessRelatedIssuesClosure1x1 : (ParseError) -> CharSequence {

    override fun invoke(it: ParseError) = it.message

}
