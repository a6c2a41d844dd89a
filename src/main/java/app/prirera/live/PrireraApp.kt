/*
 * Builds the single AppGraph in onCreate and exposes it statically through graph.
 */
package app.prirera.live

import android.app.Application
import app.prirera.live.data.AppGraph

class PrireraApp : Application() {
    lateinit var appGraph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        appGraph = AppGraph(this)
    }

    companion object {
        private lateinit var instance: PrireraApp
        /**
         * Reading graph before onCreate has set instance throws
         * UninitializedPropertyAccessException.
         */
        val graph get() = instance.appGraph
    }
}
