package app.net

import android.app.Application

/**
 * The app's Application, named in the manifest. getInstance() answers the running instance.
 */
class AndroidApplication : Application() {

    companion object {
        private lateinit var instance: AndroidApplication

        /**
         * Throws UninitializedPropertyAccessException until onCreate has run.
         */
        @JvmStatic
        fun getInstance(): AndroidApplication = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
