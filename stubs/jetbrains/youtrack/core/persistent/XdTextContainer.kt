// Stand-in for the YouTrack host: an entity whose texts are rendered in its context (marker).
package jetbrains.youtrack.core.persistent

interface XdTextContainer
