package com.solvito.wantiku.bean

/** A CC audio user record. */
data class CCAudioUserBean(var id: Int = 0, var userId: String? = null, var userName: String? = null)
