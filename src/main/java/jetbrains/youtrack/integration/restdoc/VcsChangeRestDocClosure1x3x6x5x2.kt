package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocClosure1x3x6x5x2: ()-> String {

    override fun invoke(): String {
        return "{\"state\": 2}"
    }
}
