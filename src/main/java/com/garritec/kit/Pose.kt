package com.garritec.kit

import kotlin.math.sqrt

/** 머리 자세 계산에 쓰는 3차원 벡터와 회전 행렬 도우미. */
object Pose {

    /** 방향 벡터(기기 좌표나 세계 좌표). */
    data class V(val x: Float, val y: Float, val z: Float) {
        fun dot(o: V) = x * o.x + y * o.y + z * o.z
        operator fun minus(o: V) = V(x - o.x, y - o.y, z - o.z)
        operator fun times(k: Float) = V(x * k, y * k, z * k)
        fun norm() = sqrt(dot(this))
        /** 길이 1로. 길이가 0이면 그대로. */
        fun unit(): V { val n = norm(); return if (n > 0f) this * (1f / n) else this }
    }

    /** 회전 행렬(기기 → 세계, 3×3 행 순서)에서 세계의 위쪽을 기기 좌표로. */
    fun up(m: FloatArray) = V(m[6], m[7], m[8])

    /** 기기 좌표의 v를 세계 좌표로. */
    fun turn(m: FloatArray, v: V) = V(
        m[0] * v.x + m[1] * v.y + m[2] * v.z,
        m[3] * v.x + m[4] * v.y + m[5] * v.z,
        m[6] * v.x + m[7] * v.y + m[8] * v.z)
}
