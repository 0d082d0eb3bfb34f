package app.fendavel.phone.read

/** A console stream's counters, as the session reports them. */
class StreamStats {
    var width = 0
    var height = 0
    var codec = ""
    var decoder = ""
    @Volatile var received = 0L
    @Volatile var bytes = 0L
    @Volatile var lost = 0L
    @Volatile var bad = 0L
    @Volatile var decoded = 0L
    @Volatile var decodeUs = 0L
    @Volatile var decodeCount = 0L
    @Volatile var keyframes = 0L
    private var lastAt = 0L
    private var lastBytes = 0L
    private var lastDecoded = 0L

    /** One line for the stage: size, codec, fps, bitrate, losses and frames read since the last call. */
    fun line(nowMs: Long, shown: Int): String {
        val secs = if (lastAt == 0L) 0.0 else (nowMs - lastAt) / 1000.0
        val fps = if (secs > 0) ((decoded - lastDecoded) / secs).toInt() else 0
        val kbps = if (secs > 0) ((bytes - lastBytes) * 8 / 1000 / secs).toInt() else 0
        lastAt = nowMs; lastBytes = bytes; lastDecoded = decoded
        val avgMs = if (decodeCount > 0) decodeUs / decodeCount / 1000.0 else 0.0
        return "${width}x$height $codec${if (decoder.isEmpty()) "" else " ($decoder)"} · $fps fps · $kbps kb/s · " +
            "lost $lost · bad $bad · decode %.1f ms · shown $shown".format(avgMs)
    }
}
