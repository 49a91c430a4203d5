// Stand-in for Firebase Cloud Messaging: a real token needs Google's servers, so this one makes a
// random token once per install (per process here) and hands it out as FCM does.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "stand-in-" + UUID.randomUUID()

    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
