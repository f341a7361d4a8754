package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.security.ChildLinkGroupFactory

val childLinkGroup: ChildLinkGroupFactory<ChangesProcessor> = ChildLinkGroupFactory()
