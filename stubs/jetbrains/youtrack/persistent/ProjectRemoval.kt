// Stand-in for the YouTrack host: a project being removed (set before its removal starts).
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.xdBooleanProp

var XdProject.scheduledForRemoval: Boolean by xdBooleanProp()
