package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.security.ChildLinkGroupFactory

val childLinkGroup = ChildLinkGroupFactory<ChangesProcessor>()
