/*
 * Does nothing when invoked; fits anywhere a () -> Unit callback is required.
 */
package com.lordalix.worklog

// 钱明细显隐回调，空操作
object NoOpMoneyVisAction : () -> Unit {
    override fun invoke() {
    }
}
