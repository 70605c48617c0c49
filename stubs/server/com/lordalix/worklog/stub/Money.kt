package com.lordalix.worklog.stub

import org.json.JSONObject

internal fun StubServer.money() {
}
