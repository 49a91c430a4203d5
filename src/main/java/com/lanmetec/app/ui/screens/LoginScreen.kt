/*
 * Signs in with email and password through FirebaseAuth, using a coroutine scope bound to this
 * composable. All form values live in local Compose state. signIn checks the fields, sets busy so
 * the button is disabled, awaits the Firebase task, and then either starts push registration and
 * calls onLoginSuccess or puts the failure message in error. The error text is drawn under the
 * password field whenever error is non-null. busy is reset after either outcome.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.lanmetec.app.R
import com.lanmetec.app.data.Push
import com.lanmetec.app.ui.components.GlassCard
import com.lanmetec.app.ui.components.GradientButton
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.red500
import com.lanmetec.app.ui.theme.textMuted
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Email and password sign-in through Firebase. On success the server session and push token are
 * set up in the background and [onLoginSuccess] opens the Dashboard.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // The scope is cancelled when LoginScreen leaves the composition, and that also cancels a
    // coroutine still waiting on the sign-in task.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun signIn() {
        // A password made only of spaces passes this check and is sent as typed; only the email is
        // trimmed.
        if (email.isBlank() || password.isEmpty()) {
            error = "Enter your email and password"
            return
        }
        // While busy is true the button is disabled and relabelled, so a second tap cannot start a
        // parallel sign-in while the first is pending.
        busy = true
        // Clears the message from an earlier attempt before the new request starts.
        error = null
        scope.launch {
            // await throws when the Firebase task fails, and runCatching turns that exception into
            // a Result, so a wrong password or a network error cannot crash the coroutine.
            runCatching { FirebaseAuth.getInstance().signInWithEmailAndPassword(email.trim(), password).await() }
                .onSuccess {
                    // Push registration is started before onLoginSuccess, so it begins before the
                    // screen is replaced.
                    Push.registerInBackground()
                    onLoginSuccess()
                }
                .onFailure { error = it.message ?: "Could not sign in" }
            // Runs after both branches, so the button is enabled again after a failed attempt.
            busy = false
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(darkSlate900).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.app_name), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("Sign in to see the calls your receptionist answers.", color = textMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            GlassCard(Modifier.fillMaxWidth(), 20.dp, true) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The spacer is inside the let, so no gap is left under the password field when
                // there is no message.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = red500, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(16.dp))
                // ::signIn passes the local function as the click handler, and the label shows
                // progress while a request is pending.
                GradientButton(if (busy) "Signing in…" else "Sign in", ::signIn, Modifier.fillMaxWidth(), enabled = !busy)
            }
        }
    }
}
