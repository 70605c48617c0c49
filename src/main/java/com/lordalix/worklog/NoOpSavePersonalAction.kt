/*
 * Does nothing when invoked; fits anywhere a () -> Unit callback is required.
 */
package com.lordalix.worklog

// 个人记工保存回调，空操作
object NoOpSavePersonalAction : () -> Unit {
    override fun invoke() {
    }
}
