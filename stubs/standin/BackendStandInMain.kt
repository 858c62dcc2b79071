// Starts the backend stand-in (see BackendStandIn.kt) in the foreground:
// java -cp <classes> standin.BackendStandInMainKt [port]   (default 18765, as res/values/config.xml)
package standin

fun main(args: Array<String>) {
    val port = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 18765)
    println("BackendStandIn listening on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
