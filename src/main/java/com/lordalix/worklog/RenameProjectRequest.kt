/*
 * Ignores its JSON argument and sends PUT /team/{tid} with the new team name. It passes tid and
 * both new names to the result handler.
 */
package com.lordalix.worklog

import org.json.JSONObject

/** 改名请求提交。 */
internal class RenameProjectRequest(
    private val tid: Int,
    private val nt: String,
    private val activity: MainActivity,
    private val ns: String,
) : (JSONObject) -> Unit {
    override fun invoke(unused: JSONObject) {
        Api.put(
            "/team/$tid", JSONObject().put("name", nt),
            RenameProjectResultHandler(activity, tid, ns, nt),
        )
    }
}
