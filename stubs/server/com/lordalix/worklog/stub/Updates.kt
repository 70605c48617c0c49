// Stub server (see StubServer.kt): the self-update files that Updater.META points at. The version
// comes from the system properties stub.versionCode (default 0: no update) and stub.versionNote;
// the package file is not a signed APK, only bytes of a plausible size.
package com.lordalix.worklog.stub

import org.json.JSONObject

internal fun StubServer.updates() {
    route("GET", "/app/version.json", open = true) {
        JSONObject().put("versionCode", System.getProperty("stub.versionCode", "0").toInt())
            .put("note", System.getProperty("stub.versionNote", "")).put("url", "$base/app/worklog.apk")
    }
    route("GET", "/app/worklog.apk", open = true) { Raw(200, ByteArray(1_200_000) { (it % 251).toByte() }, "application/vnd.android.package-archive") }
}
