package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

internal class VcsChangeRestDocClosure1x3x6x5x3(val container: GapDocContainer): ()-> String {

    override fun invoke(): String {
        return container.readFile("update-vcschange-response.json")
    }
}
