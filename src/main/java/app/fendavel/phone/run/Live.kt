package app.fendavel.phone.run

import java.util.concurrent.CopyOnWriteArrayList

/** The state of live translation, shared by the service and the pages that show it. */
object Live {
    enum class State { IDLE, STARTING, CONNECTING, READING, ENDED, FAILED }

    interface Watcher { fun changed() }

    @Volatile var state = State.IDLE
        private set
    /** Why it stopped, or what it waits for. */
    @Volatile var detail: String? = null
        private set
    @Volatile var cantDisplay = false
    /** What a capture card delivers, while one is read. */
    @Volatile var cardMode: String? = null
    /** The app the Xbox shows in front, when known. */
    @Volatile var xboxCheck: String? = null
    private val watchers = CopyOnWriteArrayList<Watcher>()

    fun set(s: State, why: String? = null) {
        state = s; detail = why
        changed()
    }

    fun changed() = watchers.forEach { it.changed() }

    fun watch(w: Watcher) { watchers.addIfAbsent(w) }
    fun unwatch(w: Watcher) { watchers.remove(w) }
}
