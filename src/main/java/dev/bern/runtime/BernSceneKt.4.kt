package dev.bern.runtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

// Search palette body: the query field with its close button, a divider and
// the scrollable palette content below.
@Composable
private fun bernSearchPaletteContent(
  padSystemBars: Boolean,
  content: @Composable() (ColumnScope.() -> Unit),
  onDone: (() -> Unit)?,
  requester: FocusRequester,
  query: String,
  onQueryChange: (String) -> Unit,
  paletteState: BernPaletteState,
  hint: String,
  visibleState: MutableState<Boolean>
) {
  // The status and navigation bar insets are applied only when padSystemBars is true.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .then(
        if (padSystemBars) Modifier.statusBarsPadding().navigationBarsPadding()
        else Modifier
      ),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier.padding(8.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
      // Keyed only on onDone, so the lambda and the paletteState it captured are kept until onDone
      // changes.
      val onSearch: KeyboardActionScope.() -> Unit = remember(onDone) {
        {
          // Fall back to onDone when choose() handled nothing.
          if (!paletteState.choose()) {
            // A null onDone leaves the search key with no further effect.
            onDone?.invoke()
          }
        }
      }
      val keyboardActions = KeyboardActions(onSearch = onSearch)
      // weight(1f) gives the field the row width left beside the close button. The requester lets
      // the caller move focus here. singleLine keeps Enter from adding a newline so the IME action
      // runs instead.
      TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.weight(1f).focusRequester(requester),
        placeholder = { Text(text = hint) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = CircleShape,
        colors = TextFieldDefaults.colors(
          focusedIndicatorColor = Color.Transparent,
          unfocusedIndicatorColor = Color.Transparent
        )
      )
      // Closing only hides the palette; the query and the palette state are left as they are, and
      // onDone is not called.
      IconButton(
        onClick = { visibleState.value = false },
        content = { Icon(Icons.Default.Close, contentDescription = null) }
      )
    }
    HorizontalDivider()
    // Only this inner column scrolls, so the query row and divider stay fixed above it.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(vertical = 4.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      content()
    }
  }
}
