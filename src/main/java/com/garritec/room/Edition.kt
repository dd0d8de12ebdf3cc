/*
 * Per-build constants in one place: own-server flag, fixed server address, display name and JASYNQ
 * address.
 */
package com.garritec.room

/**
 * 빌드마다 달라지는 값을 한곳에 모은다.
 */
object Edition {
    /** 이 빌드가 자기 서버에 직접 붙는지. */
    const val MINE = false

    /** 고정된 서버 주소. 이 빌드에는 없다. */
    val BASE: String? = null

    const val NAME = "이음"

    /** 자스닥 주소. 이 빌드에는 비어 있다. */
    const val JASYNQ = ""
}
