package com.alvora.c2r.launcher

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.alvora.c2r.MainActivity
import com.alvora.c2r.platform.MeshForegroundService
import com.alvora.c2r.platform.MeshServiceController
import com.alvora.c2r.platform.MeshServiceHost
import com.alvora.c2r.platform.MeshServiceState
import com.alvora.c2r.runtime.MeshRuntimePhase
import com.alvora.c2r.stubs.CommandCenterStandIn
import com.alvora.c2r.stubs.WifiDirectRadioStandIn
import java.io.File
import kotlin.system.exitProcess
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app's launcher activity from a plain main(): Robolectric has no published launcher
 * (its "simulator" module is not on Maven Central), so main() asks JUnit's runner API to run one
 * method under RobolectricTestRunner, which builds the sandbox. Headless: with native graphics the
 * window is drawn into a Bitmap and written as PNG. The intents the screen sends to the service
 * are handed to the real service (MeshServiceHost); the server setting points at the
 * command-center stand-in started here, or at -Dalvora.server.url when given.
 *
 *   mvn -q test-compile exec:exec@launch            (PNG in target/launch.png)
 */
object LaunchMain {
  @JvmStatic
  fun main(args: Array<String>) {
    val result = JUnitCore().run(Request.method(LauncherRun::class.java, "run"))
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [WifiDirectRadioStandIn::class])
class LauncherRun {
  @org.junit.Test
  fun run() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
    shadowOf(app).grantPermissions(
      Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
    )
    val givenUrl = System.getProperty("alvora.server.url")?.takeIf { it.isNotBlank() }
    val standIn = if (givenUrl == null) CommandCenterStandIn.start() else null
    val serverUrl = givenUrl ?: standIn!!.baseUrl
    app.getSharedPreferences(MeshForegroundService.SERVER_SETTINGS, Context.MODE_PRIVATE).edit()
      .putString(MeshForegroundService.KEY_SERVER_BASE_URL, serverUrl).commit()
    println("server $serverUrl")
    val host = MeshServiceHost(app)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    host.awaitUntil(1_000) { false }
    val root = activity.window.decorView
    println("activity ${activity.javaClass.name} state=${activity.lifecycle.currentState}")
    println("screen: " + texts(root))
    // The user presses "start mesh" (the first of the two labels, Thai or English, on screen).
    val start = listOf("เริ่มเครือข่าย", "Start mesh").firstNotNullOfOrNull { click(root, it) }
    println("pressed start mesh: ${start != null}")
    host.awaitUntil { MeshServiceState.snapshot.value.phase == MeshRuntimePhase.RUNNING }
    host.awaitUntil(2_000) { false }
    println("after start: " + texts(root))
    val out = File(System.getProperty("launch.png", "target/launch.png"))
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    MeshServiceController.stop(app)
    host.awaitUntil { MeshServiceState.snapshot.value.phase == MeshRuntimePhase.STOPPED }
    host.destroy()
    controller.pause().stop().destroy()
    standIn?.stop()
  }

  private fun semanticsRoot(view: View): SemanticsNode? = when {
    view is ComposeView && view.childCount > 0 -> (view.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { semanticsRoot(view.getChildAt(it)) }
    else -> null
  }

  /** Clicks the node that shows [label] (merged semantics, as a finger would); null when none does. */
  private fun click(view: View, label: String): Unit? {
    fun find(n: SemanticsNode): SemanticsNode? =
      n.takeIf { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true &&
        node.config.getOrNull(SemanticsActions.OnClick) != null }
        ?: n.children.firstNotNullOfOrNull(::find)
    val node = semanticsRoot(view)?.let(::find) ?: return null
    node.config[SemanticsActions.OnClick].action?.invoke()
    return Unit
  }

  private fun texts(view: View): List<String> = when {
    view is ComposeView && view.childCount > 0 -> {
      val acc = mutableListOf<String>()
      fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { acc += it.text }
        n.children.forEach(::walk)
      }
      walk((view.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode)
      acc
    }
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
