package com.velnevia.pic.edit.manager

/** Pushes the badge count to the latest registered callback. No message source here, so the count is 0. */
class CallbackManager private constructor() {
    private val count = 0
    private var callback: ((Int) -> Unit)? = null

    fun register(cb: (Int) -> Unit) {
        callback = cb
        cb(count)
    }

    fun notifyCallbacks() {
        callback?.invoke(count)
    }

    companion object {
        private val single by lazy { CallbackManager() }

        @JvmStatic
        fun getInstance() = single
    }
}
