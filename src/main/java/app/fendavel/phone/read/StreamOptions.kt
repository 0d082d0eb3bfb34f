package app.fendavel.phone.read

/** How a console stream is asked for and decoded. */
data class StreamOptions(
    val fps: Int = 60,
    val h265: Boolean = false,
    val bitrateKbps: Int = 0,
    val software: Boolean = false,
    val lowLatency: Boolean = true,
    val fastRecovery: Boolean = true,
    val threaded: Boolean = true,
    val stats: Boolean = false,
)
