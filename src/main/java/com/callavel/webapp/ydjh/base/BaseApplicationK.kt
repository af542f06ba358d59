/*
 * Runs at process start: it records the application as the shared context, starts the push service
 * and sets up the global HTTP client. The companion holds static state: a lazily created instance
 * and the application context, which is set only once onCreate has run.
 */
package com.callavel.webapp.ydjh.base

import android.app.Application
import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode

class BaseApplicationK : Application() {
    override fun onCreate() {
        super.onCreate()
        _context = this
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        JPushInterface.getRegistrationID(applicationContext)

        // Requests skip the cache entirely and are retried up to three times on failure.
        OkGo.getInstance().init(this)
                .setCacheMode(CacheMode.NO_CACHE)
                .setCacheTime(-1)
                .setRetryCount(3)

    }

    companion object {

        private var instance: BaseApplicationK? = null

        fun setInstance(instance: BaseApplicationK?) {
            BaseApplicationK.instance = instance
        }

        fun getInstance(): BaseApplicationK? {
            if (instance == null) {
                instance = BaseApplicationK()
            }
            return instance
        }

        private var _context: Application? = null

        val context: Context
            get() = _context!!

        fun get_context(): Application? {
            return BaseApplicationK._context
        }

        fun set_context(_context: Application?) {
            BaseApplicationK._context = _context
        }
    }
}
