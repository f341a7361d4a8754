// Stand-in for the YouTrack host: the bean lookup, answering from the host's one Spring context.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    lateinit var context: ApplicationContext

    fun getBean(name: String): Any = context.getBean(name)

    @JvmName("getTypedBean")
    inline fun <reified T> getBean(name: String): T = context.getBean(name) as T

    fun <T : Any> getBeansOfType(type: Class<T>): List<T> = context.getBeansOfType(type).values.toList()
}
