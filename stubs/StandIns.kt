// Starts the four stand-ins of this folder on this machine (127.0.0.1), for the example and for
// trying the library by hand: the card terminal (TCP, and a serial line when --serial is given), the
// authorization host, the update host and the web API.
package stubs

const val TERMINAL_PORT = 9100
const val AUTHORIZATION_HOST_PORT = 9200
const val UPDATE_HOST_PORT = 9300
const val WEB_API_PORT = 9400

/**
 * Arguments: `[limit] [--serial LINK]`. limit is the authorization host's approval limit in minor
 * units (default 10000); with --serial the terminal serves the serial line LINK (a socat
 * pseudo-terminal) instead of TCP.
 */
fun main(args: Array<String>) {
    val limit = args.getOrNull(0)?.takeUnless { it.startsWith("--") }?.toLong() ?: 10000L
    val serialLink = args.indexOf("--serial").takeIf { it >= 0 }?.let { args[it + 1] }
    val store = OperationStore()
    val terminal = TerminalStandIn(TERMINAL_PORT)
    if (serialLink != null) terminal.startSerial(serialLink, "$serialLink-standin") else terminal.start()
    AuthorizationHostStandIn(AUTHORIZATION_HOST_PORT, limit, store).start()
    UpdateHostStandIn(UPDATE_HOST_PORT).start()
    WebApiStandIn(WEB_API_PORT, store).start()
    println("terminal: " + (serialLink?.let { "serial line $it" } ?: "127.0.0.1:$TERMINAL_PORT"))
    println("authorization host: 127.0.0.1:$AUTHORIZATION_HOST_PORT (approves up to $limit)")
    println("update host: 127.0.0.1:$UPDATE_HOST_PORT")
    println("web API: http://127.0.0.1:$WEB_API_PORT/")
    println("stand-ins running; Ctrl+C stops them")
    Thread.currentThread().join()
}
