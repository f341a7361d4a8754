// Stand-in for the YouTrack host: an error a workflow rule raises.
package jetbrains.youtrack.api.workflow.exceptions

class WorkflowException(message: String) : RuntimeException(message)
