/*
 * Jackson mapper that skips, rather than rejects, JSON fields with no matching target property;
 * this is set once in the constructor.
 */
package jetbrains.youtrack.integration

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

//configure ObjectMapper for reading incoming data
@Suppress("unused")
class IncomingObjectMapper : ObjectMapper {
    constructor() : super() {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
