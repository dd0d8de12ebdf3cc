package com.garritec.kit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2

/**
 * 회전 벡터 센서로 머리 방향을 읽어 숙임(pitch)과 돌림(yaw)을 Nod에 넘긴다.
 * 안경이 얼굴에 걸린 각도는 기기마다 달라서, 바로 선 자세와 숙인 자세로 앞쪽을 배워 둔다(learn).
 */
class Head(ctx: Context) : SensorEventListener {

    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val keep = ctx.getSharedPreferences("glim.head", Context.MODE_PRIVATE)
    private val m = FloatArray(9)

    /** 지금 세계의 위쪽이 기기 좌표로 어디인지. */
    var up: Pose.V = UP
        private set

    // 기기 좌표에서 얼굴 앞쪽
    private var fwd = saved() ?: FWD

    /** 센서를 듣기 시작한다. 센서가 없으면 false. */
    fun start(): Boolean {
        val s = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return false
        Nod.reset()
        return sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() { sm?.unregisterListener(this) }

    /**
     * 바로 선 자세 a와 숙인 자세 b에서 앞쪽을 얻는다: a에 수직이고 b의 반대쪽.
     * 두 자세가 MIN_DEG보다 덜 벌어졌으면 배우지 않고 false.
     */
    fun learn(a: Pose.V, b: Pose.V): Boolean {
        val ua = a.unit()
        val ub = b.unit()
        val deg = Math.toDegrees(acos(ua.dot(ub).coerceIn(-1f, 1f).toDouble()))
        if (deg < MIN_DEG) return false
        fwd = (ub - ua * ua.dot(ub)).unit() * -1f
        keep.edit().putFloat("x", fwd.x).putFloat("y", fwd.y).putFloat("z", fwd.z).apply()
        return true
    }

    /** 배운 값을 지우고 처음 값으로. */
    fun forget() {
        fwd = FWD
        keep.edit().clear().apply()
    }

    private fun saved(): Pose.V? =
        if (keep.contains("x")) Pose.V(keep.getFloat("x", 0f), keep.getFloat("y", 0f), keep.getFloat("z", -1f)) else null

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(m, e.values)
        up = Pose.up(m)
        val f = Pose.turn(m, fwd)
        // 앞쪽이 아래로 가면 pitch가 음수, yaw는 북쪽에서 잰 방위
        val pitch = Math.toDegrees(asin(f.z.coerceIn(-1f, 1f).toDouble())).toFloat()
        val yaw = Math.toDegrees(atan2(f.x, f.y).toDouble()).toFloat()
        Nod.feed(pitch, yaw, e.timestamp / 1_000_000L)
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}

    companion object {
        /** 처음 값: 기기 Y가 위, 화면 너머(-Z)가 앞. */
        private val UP = Pose.V(0f, 1f, 0f)
        private val FWD = Pose.V(0f, 0f, -1f)
        private const val MIN_DEG = 20.0
    }
}
