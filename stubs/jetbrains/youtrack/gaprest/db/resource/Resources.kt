// Stand-in for the YouTrack host: factories of the sub-resources that links expose.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.metadata.EntityResourceFactory

/** A link exposed as a child entity resource. */
class ChildEntityResourceFactory : EntityResourceFactory

/** A to-many link exposed as a child collection resource of [elementClass]. */
class ChildEntitySequenceResourceFactory(val elementClass: Class<*>) : EntityResourceFactory
