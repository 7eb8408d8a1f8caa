package dev.bern.runtime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun bernSearchItemLabel(s: String) {
    Text(
        s,
        maxLines = 1,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
    )
}

@Composable
fun BernSizedSearchField(
    value: String,
    onChange: (String) -> Unit,
    prompt: String,
    submit: (() -> Unit)?,
    modifier: Modifier,
    width: Dp?,
    height: Dp?,
    fontSize: Float?,
) {
    val base = MaterialTheme.typography.bodyLarge
    // Clearing lineHeight makes the line height follow the custom size instead of keeping
    // bodyLarge's, which was set for its own font size.
    val resolved = (fontSize?.let { base.copy(fontSize = it.sp, lineHeight = TextUnit.Unspecified) } ?: base)
        .copy(color = MaterialTheme.colorScheme.onSurface)
    // The icons are drawn slightly larger than the text.
    val iconZen = bernIconSize((fontSize ?: 16f) * 1.1f)
    var sized = modifier
    // A null width fills the parent's width, and a null height falls back to 56.dp.
    sized = if (width != null) sized.width(width) else sized.fillMaxWidth()
    sized = sized.height(height ?: 56.dp)
    Surface(
        modifier = sized, shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(modifier = Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Search, contentDescription = null,
                modifier = Modifier.size(iconZen), tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            // Keyed on submit so the callback is rebuilt when it changes. When submit is null, the
            // search key does nothing.
            val onSubmitCb = remember(submit) { { submit?.invoke() } }
            // The weight makes the field take the room left in the row, so the clear icon stays at
            // the end.
            val basicModifier = remember(prompt) { Modifier.weight(1f).semantics { contentDescription = prompt } }
            androidx.compose.foundation.text.BasicTextField(
                value = value, onValueChange = onChange, modifier = basicModifier, textStyle = resolved,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = androidx.compose.foundation.text.KeyboardActions(onSearch = { onSubmitCb() }),
                singleLine = true, cursorBrush = androidx.compose.ui.graphics.SolidColor(MaterialTheme.colorScheme.primary),
            ) { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The prompt is drawn under the editable text only while the value is empty.
                    // Both sit in the same Box.
                    if (value.isEmpty()) Text(
                        prompt,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = resolved,
                        maxLines = 1,
                    )
                    inner()
                }
            }
            // The clear icon only shows when there is text. It calls onChange("") and leaves the
            // state to the caller.
            if (value.isNotEmpty()) {
                val onClear = remember(onChange) { { onChange("") } }
                Icon(
                    Icons.Filled.Close, contentDescription = BernText.string("bern.window.done"),
                    modifier = Modifier.size(iconZen).clip(CircleShape).clickable(onClick = onClear),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
