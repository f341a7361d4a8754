// Stand-in for the YouTrack host: collection helpers.
package jetbrains.charisma.main

fun Iterable<*>?.isNotEmpty(): Boolean = this != null && iterator().hasNext()
