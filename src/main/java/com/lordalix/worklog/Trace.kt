package com.lordalix.worklog

/** 最后停留的界面：每个界面函数进来先记一笔，崩溃上报(App)带上它。 */
object Trace {
    @Volatile var stage: String = ""
}
