// Stand-in for the YouTrack host: configuration parameters, read from system properties.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    fun getParameter(name: String, default: String): String = System.getProperty(name, default)
}
