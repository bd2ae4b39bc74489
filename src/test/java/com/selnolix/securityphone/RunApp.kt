/*
 * LaunchApp walks the app's startup chain as a Robolectric test, and RunApp runs it as a program.
 * Starting from the launcher intent, each pass builds the activity, runs the looper, then prints
 * and draws its window. Next it completes page loads of WebViews in shown dialogs and records the
 * dialogs still showing the same way. It then lets 3 s of looper time pass and follows the next
 * activity the screen started. An activity that starts no other ends the walk.
 */
package com.selnolix.securityphone

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * "Start the app" on its host: the stand-ins start (TestNRtcApplication), the manifest's launcher
 * activity opens, and after its 2 s splash the screen it hands on to; each screen reached is
 * printed with its view tree and drawn into target/screenshots/.
 * Run: mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Null when the manifest has no launcher activity, in which case the loop never runs.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 1
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() drives create, start, post-create, resume and visible, so the views have
            // sizes before they are dumped or drawn.
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // The superclass is the application class that the test application extends.
            println("Screen $step: ${cls.name} in ${app.javaClass.superclass.name}")
            dump(activity.window.decorView, "  ")
            shot(activity.window.decorView, "$step-${cls.simpleName}")
            // The WebView engine's part: a page asked for has finished loading (nothing loads here).
            ShadowDialog.getShownDialogs().flatMap { webViews(it.window!!.decorView) }.forEach {
                // Calls the client's onPageFinished with the URL last passed to the WebView, as if
                // that page had loaded.
                shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl)
            }
            shadowOf(Looper.getMainLooper()).idle()
            // Only dialogs still showing are recorded, numbered from 0 on each screen.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEachIndexed { i, dialog ->
                println("Dialog over it: ${dialog.javaClass.simpleName}")
                dump(dialog.window!!.decorView, "  ")
                shot(dialog.window!!.decorView, "$step-${cls.simpleName}-dialog$i")
            }
            // Three seconds outlasts the 2 s splash delay, so a timed hand-off has started its
            // next activity by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // Each call takes the next started intent off Robolectric's queue. Null ends the walk.
            intent = shadowOf(activity).nextStartedActivity
            step++
        }
    }

    /**
     * Depth-first search of the view tree that collects every WebView, nested ones included.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } } ?: emptyList()

    private fun shot(view: View, name: String) {
        val out = File("target/screenshots/$name.png")
        Screenshots.capture(view, out)
        println("Screenshot: ${out.absolutePath}")
    }

    private fun dump(v: View, indent: String) {
        // Views that are not visible are skipped together with all their children.
        if (v.visibility != View.VISIBLE) return
        val text = (v as? android.widget.TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // An id with no resource name prints nothing instead of failing the dump.
        val id = if (v.id > 0) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        println("$indent${v.javaClass.simpleName}$id ${v.width}x${v.height}$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Runs the test class in this process. The exit status is 0 on success and 1 on any
        // failure, for the build tool.
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
