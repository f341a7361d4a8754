package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

val XdProject.vcsChangesProcessors: XdQuery<XdVcsChangeProcessor>
  get() {
    val project = this
    return XdVcsChangeProcessor.all().filter { it.project.eq(project).or(it.relatedProjects.contains(project))}
  }
