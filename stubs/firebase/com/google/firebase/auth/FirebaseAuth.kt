// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served here, and
// its sign-in needs Google's servers). It keeps email/password accounts in memory: the first sign-in
// of a well-formed email with a password of 6 or more characters creates the account, later ones
// must give the same password. Only the members the app calls exist.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    private val passwords = HashMap<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val address = email.trim().lowercase()
        val refusal = when {
            !EMAIL.matches(address) -> FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            password.length < 6 -> FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
            passwords.getOrPut(address) { password } != password ->
                FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            else -> null
        }
        if (refusal != null) return Tasks.forException(refusal)
        val user = FirebaseUser(address)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
