package jetbrains.youtrack.integration.service.pulling

interface ResultedPullAction<T> : PullAction {
    fun getResult(): T?
}
