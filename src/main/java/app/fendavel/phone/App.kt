package app.fendavel.phone

import android.app.Application
import app.fendavel.phone.core.Core
import app.fendavel.phone.read.Reader
import app.fendavel.phone.read.StreamStats

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ctx = this
    }

    companion object {
        lateinit var ctx: Application
        /** The translation backend, made by the main activity. */
        lateinit var core: Core
        fun isCoreReady() = ::core.isInitialized
        /** The reader of the running source, null while nothing runs. */
        @Volatile var reader: Reader? = null
        /** The running stream's diagnostics, when it keeps any. */
        @Volatile var streamStats: StreamStats? = null
    }
}
