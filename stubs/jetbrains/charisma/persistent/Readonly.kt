// Stand-in for the YouTrack host: whether the database is read-only.
package jetbrains.charisma.persistent

import jetbrains.youtrack.config.applicationStateHolder

val isReadonly: Boolean get() = applicationStateHolder.isReadonly
