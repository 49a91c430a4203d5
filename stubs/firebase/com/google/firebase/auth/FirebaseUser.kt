// Stand-in for Firebase's signed-in user: its ID token is an unsigned JWT whose payload names the
// account (sub, email), so the backend replacement in stubs/backend can tell accounts apart.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class FirebaseUser internal constructor(val email: String) {
    val uid: String = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
    val displayName: String? = null
    val photoUrl: Uri? = null

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("sub", uid).put("email", email).put("iat", now).put("exp", now + 3600)
        return Tasks.forResult(GetTokenResult("${encode(header)}.${encode(payload)}."))
    }

    private fun encode(json: JSONObject): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
}

class GetTokenResult internal constructor(val token: String?)
