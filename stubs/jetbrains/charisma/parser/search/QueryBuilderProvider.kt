// Stand-in for the YouTrack host: building query texts (a host bean).
package jetbrains.charisma.parser.search

class QueryBuilder {
    private val parts = mutableListOf<String>()

    /** Adds a value searched without its field, e.g. `#Resolved` (braced when it holds spaces). */
    fun appendPositiveAloneValue(value: String): QueryBuilder = apply { parts += if (value.any { it.isWhitespace() }) "#{$value}" else "#$value" }

    fun toQuery(): String = parts.joinToString(" ")
}

class QueryBuilderProvider {
    fun createBuilder() = QueryBuilder()
}
