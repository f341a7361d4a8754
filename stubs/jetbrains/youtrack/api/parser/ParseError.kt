// Stand-in for the YouTrack host: an error found in a query, with its position.
package jetbrains.youtrack.api.parser

class ParseError(val message: String, val start: Int, val end: Int) {
    override fun toString() = "$message [$start..$end]"
}
