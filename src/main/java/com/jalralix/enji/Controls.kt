/*
 * The widget and its registered control share the same callbacks, so a tap and a command from the
 * channel take one path into the caller's handler. None of these holds state: what is shown comes
 * from the arguments, and each change goes back through a callback for the caller to store.
 */
package com.jalralix.enji

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import dev.bern.runtime.BernControl
import dev.bern.runtime.BernControlActions
import dev.bern.runtime.BernFlow
import androidx.compose.ui.unit.dp

// The app's controls: each one registers a BernControl under its target, so the control channel
// can drive it, and carries the same target as its test tag.

@Composable
fun EnjiButton(target: String, label: String, enabled: Boolean = true, plain: Boolean = false, onClick: () -> Unit) {
    // The enabled flag is passed to the control as well as to the widget. plain picks a text
    // button over a filled one.
    BernControl(target, "button", label, enabled, BernControlActions(activate = onClick))
    if (plain) TextButton(onClick, Modifier.testTag(target), enabled) { Text(label) }
    else Button(onClick, Modifier.testTag(target), enabled) { Text(label) }
}

@Composable
fun EnjiField(target: String, label: String, value: String, secret: Boolean = false, submit: (() -> Unit)? = null, onChange: (String) -> Unit) {
    // The value lambda reports the text of this composition. submit stays null unless given, as in
    // the search field. secret only masks the drawn text, not the value the control reports.
    BernControl(target, "text_field", label, actions = BernControlActions(edit = onChange, submit = submit, value = { value }))
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().testTag(target), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
fun EnjiSwitch(target: String, label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // activate flips the value this composition was drawn with, sending !on to onChange.
    BernControl(target, "switch", label, actions = BernControlActions(setBool = onChange, activate = { onChange(!on) }, value = { on.toString() }))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(on, onChange, Modifier.testTag(target))
        Text(label)
    }
}

/** A choice among [options], each named by its token. */
@Composable
fun <T> EnjiChoice(target: String, label: String, options: List<T>, chosen: T, name: (T) -> String, text: (T) -> String, choose: (T) -> Unit) {
    BernControl(
        target, "select", label,
        actions = BernControlActions(
            select = { token -> options.firstOrNull { name(it) == token }?.also(choose) != null },
            value = { name(chosen) },
        ),
    )
    // The options wrap onto further lines where the window is narrow.
    BernFlow(4.dp) {
        for (option in options) {
            // Each option's tag is the target plus its name, such as signin.way.Phone. The chosen
            // option is a filled button and the rest are text buttons. Clicking the chosen one
            // calls choose again.
            val tag = "$target.${name(option)}"
            if (option == chosen) Button({ choose(option) }, Modifier.testTag(tag)) { Text(text(option)) }
            else TextButton({ choose(option) }, Modifier.testTag(tag)) { Text(text(option)) }
        }
    }
}
