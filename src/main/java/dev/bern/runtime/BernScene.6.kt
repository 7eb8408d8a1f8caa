package dev.bern.runtime

import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun BernFlow(gap: Dp, align: Alignment.Horizontal = Alignment.Start, content: @Composable FlowRowScope.() -> Unit) {
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(gap, align),
    verticalArrangement = Arrangement.spacedBy(gap),
    itemVerticalAlignment = Alignment.CenterVertically,
    content = content
  )
}

@Composable
fun BernModal(
  width: Dp,
  height: Dp,
  cover: Boolean,
  enter: EnterTransition,
  exit: ExitTransition,
  content: @Composable () -> Unit
) {
  val window = LocalBernWindow.current
  val compact = cover && window.compact
  val scope = LocalBernVisibility.current
  val dark = bernDark()
  // Back presses, outside taps and dismiss requests are all ignored, so the dialog closes only
  // when the caller stops composing it.
  Dialog(
    onDismissRequest = remember { {} },
    properties = DialogProperties(
      dismissOnBackPress = false,
      dismissOnClickOutside = false,
      usePlatformDefaultWidth = false,
      decorFitsSystemWindows = false
    )
  ) {
    val decor = LocalView.current
    // Runs after every composition, but the lambda is rebuilt only when the view or theme changes.
    // ADJUST_RESIZE lets imePadding shrink the layout for the keyboard.
    SideEffect(remember(decor, dark) {
      {
        // If the parent isn't a DialogWindowProvider, the window settings are skipped.
        val window = (decor.parent as? DialogWindowProvider)?.window
        if (window != null) {
          window.setDimAmount(0.24f)
          window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
          val insets = WindowCompat.getInsetsController(window, decor)
          insets.isAppearanceLightStatusBars = !dark
          insets.isAppearanceLightNavigationBars = !dark
        }
      }
    })
    // In compact mode the surface must reach the screen edges, so safe-drawing padding is applied
    // inside it instead.
    BoxWithConstraints(
      Modifier
        .fillMaxSize()
        .imePadding()
        .then(if (!compact) Modifier.safeDrawingPadding() else Modifier),
      contentAlignment = Alignment.Center
    ) {
      // Shown only while the enclosing transition targets Visible, so enter and exit follow the
      // parent's visibility.
      scope.transition.AnimatedVisibility(
        visible = { it == EnterExitState.Visible },
        enter = enter,
        exit = exit,
        modifier = if (compact) Modifier.fillMaxSize() else Modifier.padding(
          bernVertical(maxHeight, BernSafeInsets(topInset = 0.dp, bottomInset = 0.dp, keyboardInset = 0.dp, left = 0.dp, top = 0.dp, right = 0.dp, bottom = 0.dp, ime = 0.dp), horizontal = 14.dp)
        )
      ) {
        Surface(
          Modifier
            .let {
              // Unspecified sizes fall back to the space available. In a 400x800dp area the card
              // is 372dp wide (14dp per side) and at most 690dp tall.
              if (compact) it.fillMaxSize()
              else it.width(width.takeIf(Dp::isSpecified) ?: (maxWidth - 28.dp))
                .heightIn(max = height.takeIf(Dp::isSpecified) ?: (maxHeight - 110.dp))
            },
          shape = if (compact) RectangleShape else RoundedCornerShape(28.dp),
          color = bernColor(BernColorRole.modal),
          border = if (compact) null else BorderStroke(1.dp, bernColor(BernColorRole.line)),
          tonalElevation = if (compact) 0.dp else 8.dp,
          shadowElevation = if (compact) 0.dp else 20.dp
        ) {
          if (compact) {
            // The weight gives the content all the height left after the system-bar padding.
            Column(Modifier.fillMaxSize().safeDrawingPadding()) { BernModalContent(Modifier.weight(1f), content) }
          } else {
            BernModalContent(Modifier.fillMaxWidth(), content)
          }
        }
      }
    }
  }
}
