/*
 * Records where a command ran, as start and end positions, plus an error message if it failed.
 * Lists of these are converted to and from JSON with one shared Jackson mapper.
 */
package jetbrains.youtrack.integration.service.misc

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The no-argument constructor lets Jackson create instances while reading JSON.
 */
class CommandExecutionInfo() {
    var errorText: String? = null
    var start: Int = 0
    var end: Int = 0


    /**
     * Derived from errorText and excluded from JSON, so it is never written out as a field.
     */
    @get:JsonIgnore
    val isError: Boolean
        get() = errorText != null

    constructor(start: Int, end: Int) : this() {
        this.start = start
        this.end = end
    }

    companion object {
        /**
         * Unknown JSON properties are ignored, so stored text that has extra fields still reads.
         */
        private val mapper = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

        fun marshal(infos: List<CommandExecutionInfo>): String {
            try {
                return mapper.writeValueAsString(infos)
            } catch (e: JsonProcessingException) {
                throw RuntimeException(e)
            }

        }

        /**
         * Null text gives an empty list. Malformed JSON raises Jackson's exception directly,
         * unlike marshal, which wraps it in a RuntimeException.
         */
        fun unmarshal(text: String?): List<CommandExecutionInfo> {
            return if (text == null) {
                listOf()
            } else mapper.readValue(text, object : TypeReference<List<CommandExecutionInfo>>() {

            })

        }
    }
}
