package dev.bern.runtime

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

// The window this content belongs to.
val LocalBernWindow = staticCompositionLocalOf<BernWindowContext> { error("no Bern window") }

// Suffix appended to control targets, keeping the keys of repeated items distinct.
val LocalBernItemKeys = compositionLocalOf { "" }

// Pointer tracking for the current window.
val LocalBernPointer = staticCompositionLocalOf<BernPointer?> { null }
fun Modifier.bernPointerWatch(pointer: BernPointer): Modifier = this
    .onGloballyPositioned { pointer.root = it }
    .pointerInput(pointer) { awaitPointerEventScope { watchPointer(pointer) } }

// Editing regions of the current window: a press outside the edited one ends that edit.
internal val LocalBernEditingRegions = staticCompositionLocalOf<BernEditingRegions?> { null }
internal fun Modifier.bernEditingPresses(regions: BernEditingRegions): Modifier =
    pointerInput(regions) { awaitPointerEventScope { bernEditingPresses(regions) } }

// The window's bar padding, so content can extend itself under the bars.
val LocalBernBarsPadding =
    staticCompositionLocalOf { PaddingValues() }

// Extends this content under the window's top and bottom bars; while any such
// content is composed, the window's top bar turns transparent.
@Composable
fun Modifier.bernUnderBars(): Modifier {
    val window = LocalBernWindow.current
    val bars = LocalBernBarsPadding.current
    DisposableEffect(window) {
        // This is a counter rather than a flag, so several such contents can be composed at once.
        // The bar stays transparent until the last one is disposed.
        window.underBars += 1
        onDispose { window.underBars -= 1 }
    }
    // Layout constraints are integer-pixel after Android rounds the density.
    // Using those same endpoints keeps the immersive root exactly full height.
    val top = with(LocalDensity.current) { bars.calculateTopPadding().roundToPx() }
    val bottom = with(LocalDensity.current) { bars.calculateBottomPadding().roundToPx() }
    return this
        .fillMaxSize()
        .layout { measurable, constraints ->
        val height = if (constraints.hasBoundedHeight) {
            // Measures the content taller by both bar heights and places it `top` pixels up, so it
            // spans from under the top bar to under the bottom bar. For example, maxHeight 2000
            // with top 147 and bottom 63 measures 2210 and places it at y = -147.
            constraints.maxHeight + top + bottom
        } else {
            // With unbounded height, maxHeight is Constraints.Infinity, so adding the bar heights
            // is skipped and the constraint passes through unchanged.
            constraints.maxHeight
        }
        val placeable = measurable.measure(constraints.copy(
            minHeight = height,
            maxHeight = height,
        ))
        // Reports the original constraint size, so the parent lays this out as if it had not
        // grown.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place(0, -top)
        }
    }
}

// Registers a control with the host under a token owned by this composition;
// the registration is removed when the control leaves the composition.
@Composable
fun BernControl(
    target: String,
    role: String,
    label: String,
    enabled: Boolean = true,
    actions: BernControlActions,
) {
    val window = LocalBernWindow.current
    // The token keeps its identity across recompositions, so each SideEffect registers under the
    // same token as before.
    val token = remember { Any() }
    // Repeated items sharing a target get distinct keys. For example, target "delete" with suffix
    // "#3" becomes "delete#3".
    val key = target + LocalBernItemKeys.current
    val entry = BernControlEntry(key, window.id, role, label, enabled, actions)
    // Re-register after every successful composition so the entry stays current.
    SideEffect { BernHost.controls.register(token, entry) }
    // Keyed on the token, which never changes, so unregistering happens only when this control
    // leaves the composition.
    DisposableEffect(token) { onDispose { BernHost.controls.remove(token) } }
}

// Declares this screen's contribution to the window chrome: a title,
// a back action, leading items, or trailing actions — any mix. Disposed with
// the screen so it never outlives its navigation.
@Composable
fun BernChrome(
    title: String? = null,
    back: (() -> Unit)? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null
) {
    val window = LocalBernWindow.current
    // The same entry object stays in the window's chrome list for the screen's lifetime. Only its
    // fields change.
    val entry = remember { BernChromeEntry() }
    // Fields are written only after a composition is applied, so an abandoned composition never
    // changes what the toolbar shows.
    SideEffect {
        entry.title = title
        entry.back = back
        entry.leading = leading
        entry.actions = actions
    }
    DisposableEffect(entry) {
        // Entries added later sit last in the list, and the toolbar takes title and back from the
        // last entry that sets them.
        window.chrome.add(entry)
        onDispose { window.chrome.remove(entry) }
    }
}

// App theme: dark mode from the Bern appearance override, else from the system.
@Composable
fun BernTheme(content: @Composable () -> Unit) {
    val system = isSystemInDarkTheme()
    // The override is case-insensitive. Null or any value other than dark or light follows the
    // system setting.
    val dark = when (BernThemeState.appearance?.lowercase()) {
        "dark" -> true
        "light" -> false
        else -> system
    }

    // Keep Android's system-bar icon colour in step with the resolved theme —
    // for both the `.theme` appearance override *and* system dark mode.
    val view = LocalView.current
    val activity = LocalContext.current as? Activity
    SideEffect {
        activity?.window?.let { window ->
            val insets = WindowCompat.getInsetsController(window, view)
            // Light system-bar appearance means dark icons, which are needed on a light theme. The
            // same applies on the next line.
            insets.isAppearanceLightStatusBars = !dark
            insets.isAppearanceLightNavigationBars = !dark
        }
    }

    // Re-read the system motion settings whenever the host resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && activity != null) {
                BernMotionState.readSystem(activity)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    BernScheme(dark, content)
}

// Hosts the primary window and renders every open sheet over it, either as a
// dialog or full screen.
// Children carry testTag; mapping the tree to resource IDs is what makes those
// stable tags visible to Android UI Automator.
@Composable
fun BernVirtualHost(window: @Composable (String) -> Unit) {
    Box(Modifier.fillMaxSize().semantics {
        testTagsAsResourceId = true
    }, contentAlignment = Alignment.TopStart) {
        if (BernHost.primaryOpen) {
            window(BernHost.primary)
        } else {
            BernClosedPrimary()
        }
        for (kindID in BernHost.sheets) {
            // A sheet whose kind is unknown or not a dialog is drawn full screen over the primary
            // window.
            val dialog = BernHost.kinds.firstOrNull { it.id == kindID && it.isDialog }
            if (dialog == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { window(kindID) }
            } else {
                Dialog(
                    onDismissRequest = { BernHost.close(kindID) },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    // Defaults are 360 by 240 dp. The Surface adds 64 dp to the height, so the
                    // default dialog is 304 dp tall.
                    val width = dialog.width ?: 360.0
                    val height = dialog.height ?: 240.0
                    Surface(
                        modifier = Modifier
                            .padding(24.dp)
                            .width(width.toFloat().dp)
                            .height((height + 64.0).toFloat().dp),
                        shape = RoundedCornerShape(28.dp),
                    ) { window(kindID) }
                }
            }
        }
    }
    // The topmost open sheet handles Back by closing itself.
    val topSheet = BernHost.sheets.lastOrNull()
    // Sheets are drawn in list order, so the last one is on top. With no sheets open, this handler
    // is disabled.
    BackHandler(enabled = topSheet != null) { topSheet?.let(BernHost::close) }
}

// Shown in place of a closed primary window: a button that reopens it.
@Composable
private fun BernClosedPrimary() {
    // Falls back to an empty title when the primary kind is not found or has no title.
    val title = BernHost.kinds.firstOrNull { it.id == BernHost.primary }?.title?.let(BernText::string).orEmpty()
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { BernHost.open(BernHost.primary) }) {
            Text(BernText.format("bern.window.open", listOf(title)))
        }
    }
}

// One window: its toolbar from the declared chrome, its back handling,
// idle tracking, immersive mode and orientation.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BernWindowRoot(
    context: BernWindowContext,
    idleAfter: Double? = null,
    immersive: Boolean = false,
    idleEnabled: Boolean = true,
    landscape: Boolean? = null,
    unified: Boolean = false,
    content: @Composable () -> Unit
) {
    // The active window is the last open sheet, or the primary window when no sheet is open.
    val topID = BernHost.sheets.lastOrNull() ?: BernHost.primary
    val active = topID == context.kindID

    // Time of the last pointer activity; each change restarts the idle wait.
    var lastActivity by remember { mutableLongStateOf(0L) }
    if (idleAfter != null) {
        // Any pointer activity, shortcut change or toggle of idleEnabled restarts this effect.
        // That clears idle before waiting again.
        LaunchedEffect(lastActivity, BernShortcuts.keys, idleEnabled) {
            context.idle = false
            if (!idleEnabled) return@LaunchedEffect
            // The wait is re-read whenever the state it reads changes. collectLatest drops a
            // pending delay when a new wait arrives, and a null wait means never going idle.
            snapshotFlow { context.idleWait(idleAfter) }.collectLatest { wait ->
                if (wait == null) return@collectLatest
                // The wait is in seconds, so 2.5 becomes a 2500 ms delay.
                delay((wait * 1000).toLong())
                context.idle = true
            }
        }
    }

    // Only the active window may own immersive mode or the orientation.
    val androidContext = LocalContext.current
    val view = LocalView.current
    val activity = androidContext as? Activity
    val immersiveActive = immersive && active
    DisposableEffect(immersiveActive, activity) {
        // Hidden bars reappear transiently on a swipe.
        activity?.window?.let { window ->
            val insets = WindowCompat.getInsetsController(window, view)
            if (immersiveActive) {
                insets.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insets.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                insets.show(WindowInsetsCompat.Type.systemBars())
            }
        }
        // A closing immersive window gives the bars back, since the window below may not change.
        onDispose {
            if (immersiveActive) activity?.window?.let {
                WindowCompat.getInsetsController(it, view).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    if (landscape != null) {
        // Landscape is forced only while this window is active. Otherwise the orientation is left
        // unspecified rather than set to portrait.
        val wantsLandscape = landscape && active
        DisposableEffect(wantsLandscape, activity) {
            activity?.requestedOrientation = if (wantsLandscape) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // A closing landscape window frees the orientation for the window below.
            onDispose { if (wantsLandscape) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        }
    }
    DisposableEffect(context) { BernHost.attach(context); onDispose { BernHost.detach(context) } }

    // Content starts unsettled and is marked settled after the first frame.
    val settled = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Suspends until the next frame, so settled becomes true only after the first frame.
        withFrameNanos {}
        settled.value = true
    }

    // Dialogs expose their declared size before measurement; full-screen
    // windows use the configuration.
    val density = LocalDensity.current
    val declaredWidth = BernHost.kinds.firstOrNull { it.id == context.kindID && it.isDialog }?.width
    // Full-screen windows, and dialogs with no declared width, estimate width from the screen
    // width. Height always comes from the screen.
    context.estimatedWidth = declaredWidth ?: LocalConfiguration.current.screenWidthDp.toDouble()
    context.estimatedHeight = LocalConfiguration.current.screenHeightDp.toDouble()

    // Editing regions and pointer tracking belong to this window.
    val editingRegions = remember(context) { BernEditingRegions() }
    val pointer = remember(context) { BernPointer() }
    CompositionLocalProvider(
        LocalBernWindow provides context,
        LocalBernSettled provides settled,
        LocalBernEditingRegions provides editingRegions,
        LocalBernPointer provides pointer,
    ) {
        val items = context.chrome
        val title = items.lastOrNull { it.title != null }?.title
        val displayTitle = title ?: context.title
        val back = items.lastOrNull { it.back != null }?.back
        val sheet = context.kindID != BernHost.primary
        Scaffold(
            modifier = Modifier
                .bernEditingPresses(editingRegions)
                .bernPointerWatch(pointer)
                .onSizeChanged {
                    // Pixels are converted to dp. For example, 1080 px at density 2.625 gives
                    // about 411.4 dp.
                    context.measuredWidth = with(density) { it.width.toDp().value.toDouble() }
                    context.measuredHeight = with(density) { it.height.toDp().value.toDouble() }
                }
                .then(
                    if (idleAfter == null) Modifier
                    else Modifier.pointerInput(Unit) {
                        awaitPointerEventScope { while (true) {
                            // The Final pass sees events after the content has handled them, and
                            // nothing is consumed, so children still receive every event.
                            awaitPointerEvent(PointerEventPass.Final)
                            // Every pointer event, observed without consuming it,
                            // restarts the idle wait.
                            lastActivity = System.nanoTime()
                        } }
                    }
                ),
            topBar = {
                // Unified: the content owns the title; the bar is just chrome
                // over it (Back / actions), omitted entirely when chrome-less.
                val shown = !(unified && !sheet && title == null && back == null
                    && items.all { it.leading == null && it.actions == null })
                if (!immersiveActive && shown) {
                // The bar is omitted only in unified mode, on the primary window, when no entry
                // supplies a title, back, leading items or actions. It is also hidden while
                // immersive mode is active.
                TopAppBar(
                    title = {
                        if (!(unified && title == null)) {
                            // In unified mode without a declared title, the window title is not
                            // shown either.
                            Text(displayTitle, maxLines = 1)
                        }
                    },
                    // The leading slot carries the standard back control (when
                    // provided) followed by any leading items.
                    navigationIcon = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (back != null) {
                                IconButton(onClick = back) { Icon(Icons.Filled.ArrowBack, contentDescription = BernText.string("bern.back")) }
                            } else if (sheet) {
                                // A sheet with no back action gets a Done button that closes it.
                                val close: () -> Unit = remember(context) { { BernHost.close(context.kindID) } }
                                IconButton(onClick = close) { Icon(Icons.Filled.Check, contentDescription = BernText.string("bern.sheet.done")) }
                            }
                            // Leading items appear after the back or Done control, in the order
                            // their entries were added.
                            items.forEach { it.leading?.invoke(this) }
                        }
                    },
                    actions = { items.forEach { it.actions?.invoke(this) } },
                    // While content extends under the bars, the bar is transparent.
                    colors = if (context.underBars > 0) {
                        TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                    } else {
                        TopAppBarDefaults.topAppBarColors()
                    }
                )
                } // toolbar shown
            }
        ) { padding ->
            Box(Modifier
                .padding(padding)
                // Consume the bar insets so the IME padding below does not
                // count them a second time.
                .consumeWindowInsets(padding)
                // Keep the content above the soft keyboard.
                .imePadding()
                .fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Passes the bar padding down, so bernUnderBars can extend content under the bars.
                CompositionLocalProvider(LocalBernBarsPadding provides padding) {
                    // A failed startup surfaces as a message in place of the content.
                    val startupError = BernHost.startupError
                    if (startupError != null) {
                        Column(
                            Modifier.padding(24.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(BernText.string("bern.startup.failed"), style = MaterialTheme.typography.titleMedium)
                            Text(startupError)
                        }
                    } else {
                        BernHeroRoot(content)
                    }
                }
            }
        }
        // Back runs the innermost chrome back action while this window is active.
        BackHandler(enabled = back != null && active, onBack = back ?: {})
        // Unsaved-state confirmation: confirmation surfaces on the unsaved window.
        // Three-way — Save (when saving is possible) / Don't Save / Cancel.
        val pending = context.pendingClose
        if (pending != null) {
            AlertDialog(
                onDismissRequest = { BernHost.confirmClose(context, pending.id, 2) { _, _ -> } },
                confirmButton = {
                    if (pending.canSave) TextButton(onClick = { BernHost.confirmClose(context, pending.id, 0) { _, _ -> } }) { Text(BernText.string("bern.close.save")) }
                    TextButton(onClick = { BernHost.confirmClose(context, pending.id, 1) { _, _ -> } }) {
                        Text(BernText.string(if (pending.canSave) "bern.close.dont_save" else "bern.close.discard"))
                    }
                },
                dismissButton = { TextButton(onClick = { BernHost.confirmClose(context, pending.id, 2) { _, _ -> } }) { Text(BernText.string("bern.cancel")) } },
                title = { Text(pending.message) },
                text = { Text(BernText.string(if (pending.canSave) "bern.close.save_detail" else "bern.close.discard_detail")) },
            )
        }
        // A host failure surfaces as an alert on the window that reported it,
        // or on every window when it names none; dismissing clears it.
        val failure = BernHost.failure?.takeIf { it.window == null || it.window == context.id }
        if (failure != null) {
            AlertDialog(
                onDismissRequest = { BernHost.failure = null },
                confirmButton = { TextButton(onClick = { BernHost.failure = null }) { Text(BernText.string("bern.ok")) } },
                title = { Text(BernText.string("bern.window.error")) },
                text = { Text(failure.message) },
            )
        }
    }
}
