/*
 * Drives the app as Android would under Robolectric. It resets and starts WorkManager through
 * androidx.startup, opens MainActivity, reads and clicks the Compose semantics tree, and plays the
 * browser against SignInStandIn. Every screen is opened through open(), which records the
 * controller so close() can tear it down after each test. settle() advances the main looper by 50
 * ms, and await() repeats that until a condition holds, giving network and WorkManager threads
 * time to finish.
 */
package ai.garretro.widgets

import ai.garretro.domain.Environment
import ai.garretro.stubs.SignInStandIn
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Runs the app as Android runs it, under Robolectric: shared by the tests and the start command. */
object Host {

    /** The stand-in sign-in server, started once; the setting points Environment at it. */
    val standIn: SignInStandIn by lazy {
        // The property must be set before any Environment.of call, because of() reads it each time
        // it builds one.
        SignInStandIn().start().also { System.setProperty(Environment.AUTH_ORIGIN_PROPERTY, it.origin) }
    }

    /**
     * A getter, not a stored value, so each test gets the application Robolectric built for it.
     */
    val app: WidgetsApp get() = RuntimeEnvironment.getApplication() as WidgetsApp

    /**
     * Runs the manifest's androidx.startup provider, which starts WorkManager, as the system does
     * before the first activity. The instance of an earlier test's application is forgotten first.
     */
    fun startWorkManager() {
        // Clears the static singletons of WorkManager and AppInitializer by reflection. Otherwise
        // they keep an earlier test's application, and initialisation would be skipped.
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        // This authority must match the provider entry merged into the app's manifest.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ai.garretro.widgets.androidx-startup")
    }

    /**
     * Robolectric's network is connected but not validated, which WorkManager takes as no network
     * from API 26: the shadow marks it validated and tells the callbacks.
     */
    fun validateNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        // Marks only the active network as validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
    }

    /**
     * Holds every controller from open() until close() destroys it.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Starts WorkManager, then creates, starts and resumes MainActivity, launched by [intent] if one
     * is given; [online] validates the network first.
     */
    fun open(online: Boolean = true, intent: Intent? = null): ActivityController<MainActivity> {
        if (online) validateNetwork()
        // WorkManager is started before the activity is created, as the system's startup provider
        // runs before any activity.
        startWorkManager()
        // settle() lets the first composition and the work it launches run before the caller looks
        // at the screen.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it; settle() }
    }

    /**
     * Destroys the screens opened and runs what they left on the main thread. Compose's main
     * dispatcher outlives a test: a message of its that Robolectric drops between tests would stall
     * every later screen.
     */
    fun close() {
        // Pause, then stop, then destroy: the order in which the system tears an activity down.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        settle()
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        // Expects the Compose view as the first child of the content frame, and its root as that
        // view's first child.
        val compose = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val root = (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        return walk(root)
    }

    /**
     * Depth first, each parent before its children.
     */
    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)

    /**
     * A node may carry several texts, and a node without any adds nothing.
     */
    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun tagged(activity: Activity, tag: String): SemanticsNode? =
        nodes(activity).find { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun click(activity: Activity, tag: String) {
        // Invokes the node's OnClick semantics action directly. It fails with the tag's name when
        // the node or its action is absent.
        checkNotNull(tagged(activity, tag)?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "no button $tag" }.invoke()
        settle()
    }

    /** Lets the main thread run what is due, and the screen recompose. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Settles until [done] holds, giving background threads (network, WorkManager) time. */
    fun await(what: String, done: () -> Boolean) {
        // Fails after 15 s. Each round sleeps 20 ms for background threads, then idles the looper.
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
            settle()
        }
    }

    /** Plays the browser at the login page as [handle] and gives the URI that it returns to the app. */
    fun browse(loginUrl: String, handle: String): Uri {
        // Appends the handle to a URL that already has a query string. Redirects are not followed,
        // so Location is the app's return URI.
        val page = URL("$loginUrl&handle=$handle").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        // No Location means the page did not redirect, and the message names the status code.
        return Uri.parse(checkNotNull(page.getHeaderField("Location")) { "login answered ${page.responseCode}" })
    }

    /**
     * Sign In, the browser's part, and the return to MainActivity, until the screen shows [handle].
     * Gives the URL that the Custom Tab opened.
     */
    fun signIn(screen: ActivityController<MainActivity>, handle: String): Uri {
        click(screen.get(), "sign-in")
        // The tab is not run. Its intent is taken from the shadow and its URL fetched directly.
        val tab = shadowOf(screen.get()).nextStartedActivity.data!!
        // Hands the return URI to the already running activity through newIntent.
        screen.newIntent(Intent(Intent.ACTION_VIEW, browse(tab.toString(), handle)))
        await("signed in") { "Signed in as $handle" in texts(screen.get()) }
        return tab
    }
}
