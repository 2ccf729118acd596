package ai.garretro.widgets

import ai.garretro.core.auth.NativeAuth
import ai.garretro.core.auth.TokenStore
import ai.garretro.core.http.GarretroHttp
import ai.garretro.domain.Environment
import android.app.Application

/**
 * Application root: one [Environment], an unauthenticated transport, the native-auth
 * client, and a transport that attaches the [NativeAuth] bearer token to its requests.
 * The [NativeAuth] is built in [onCreate], not lazily.
 */
class WidgetsApp : Application() {
    /**
     * Reading any of these before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var env: Environment
        private set
    lateinit var plain: GarretroHttp
        private set
    lateinit var http: GarretroHttp
        private set
    lateinit var auth: NativeAuth
        private set

    override fun onCreate() {
        super.onCreate()
        env = Environment.of(BuildConfig.ENVIRONMENT)
        plain = GarretroHttp("Widgets/${BuildConfig.VERSION_NAME} (${BuildConfig.APPLICATION_ID})")
        // Gets the unauthenticated transport, so plain must be assigned first.
        auth = NativeAuth(env, AUTH_APP, TokenStore(this), plain)
        // Assigned after auth, which this token supplier calls.
        http = GarretroHttp("Widgets/${BuildConfig.VERSION_NAME} (${BuildConfig.APPLICATION_ID})") { auth.bearer() }
    }

    companion object {
        /** The app id passed to [NativeAuth]. */
        const val AUTH_APP = "widgets"
    }
}
