/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDL), which ships with SDL's Android sources and
 * is not served by any registry. GameActivity calls these three members before a game starts; here
 * they only record the context, as the core stand-in plays no audio.
 */
package org.libsdl.app

import android.content.Context

object SDL {
    /** The context SDL's audio and input glue would use. */
    var context: Context? = null
        private set

    fun setupJNI() {}

    fun initialize() {
        context = null
    }

    fun setContext(context: Context) {
        this.context = context
    }
}
