package example

fun main(args: Array<String>) {
    val context = startPlugin()
    println("Plugin beans loaded:")
    context.pluginBeans().sorted().forEach { println("  $it") }
    context.close()
}
