/*
 * Watches the accelerometer while an activity is in front and latches a moving flag once readings
 * change fast enough; callers read it with isMoving and clear it with resetMoving. Each
 * startTracking call adds an app-state listener and registers a battery receiver. On every
 * activity enter, that listener resets the processor's request count and registers the sensor; on
 * every leave, it unregisters the sensor. Touches reach TouchEventCollector only when anti-cheat
 * is enabled in the init config.
 */
package com.dorvitec.business.anticheat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Proxy
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import com.dorvitec.business.func.apptracer.AppStateListener
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

class MotionSensorTracker private constructor() {
    companion object NetworkProbe {
        private var instance: MotionSensorTracker? = null
        //判断变化
        private const val threshold = 1.0f

        /**
         * Double-checked locking on the class object creates the tracker on first call; the
         * private constructor makes this the only way to obtain one.
         */
        fun getInstance(): MotionSensorTracker? {
            if (instance == null) {
                synchronized(MotionSensorTracker::class.java) {
                    if (instance == null) {
                        instance = MotionSensorTracker()
                    }
                }
            }
            return instance
        }

        /**
         * Returns -1 below Android M, when there is no active network, or when the lookup throws;
         * otherwise it returns the link's estimated downstream bandwidth in kbps.
         */
        fun getDownstreamBandwidthKbps(): Long {
            var count = -1
            val cm = wwkk.app()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val networks: Network? = cm.activeNetwork
                    if (networks != null) {
                        count = cm.getNetworkCapabilities(networks).linkDownstreamBandwidthKbps
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return count.toLong()
        }

        /**
         * Joins whatever android.net.Proxy reports for host and port with a colon, recomputed on
         * each read.
         */
        val proxyAddress: String
            get() = Proxy.getDefaultHost() + ":" + Proxy.getDefaultPort()
    }

    /**
     * These hold the last accepted accelerometer sample and its elapsedRealtime in ms; all start
     * at zero.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var lastTime: Long = 0


    //加速度传感器
    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * Latched: the listener only sets it, and only resetMoving clears it.
     */
    private var moving = false

    private val sensorListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    val currentTime = SystemClock.elapsedRealtime()
                    //100ms以内的时间间隔不做判断
                    val diffTime = currentTime - lastTime
                    // Samples closer than 100 ms to the last kept one are dropped without touching
                    // lastTime, so the gap is always measured from a kept sample.
                    if (diffTime < 100) {
                        return
                    }
                    lastTime = currentTime
                    val values = event.values
                    //三轴数据
                    if (values != null && values.size >= 3) {
                        //当前X轴值
                        val currentX = values[0]
                        //当前Y轴值
                        val currentY = values[1]
                        //当前Z轴值
                        val currentZ = values[2]

                        //当前移动位移
                        val distanceX = currentX - lastX
                        //当前移动位移
                        val distanceY = currentY - lastY
                        //当前移动位移
                        val distanceZ = currentZ - lastZ
                        //计算速度
                        //三维方向平均速度
                        val distance = Math.sqrt(
                            (distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ).toDouble()
                        )
                        //速度算法 距离 / 时间 * 100
                        val speed = distance / diffTime * 100
                        //迭代上次数据
                        lastX = currentX
                        lastY = currentY
                        lastZ = currentZ
                        // Speed is the change vector's length divided by the gap in ms, times 100.
                        // A change of (3, 4, 0) over 200 ms gives 5 / 200 * 100 = 2.5 and sets
                        // moving, while (0.3, 0.4, 0) gives 0.25 and does not.
                        if (speed >= threshold) {
                            moving = true
                        }
                    }
                }
                else -> {
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }
    }

    private fun unregisterSensor() {
        // Removes the listener only for the sensor stored by the most recent registerSensor call.
        sensorManager?.unregisterListener(sensorListener, sensor)
    }

    private fun registerBatteryReceiver(){
        val batteryReceiver = WKBaseBatteryReceiver()
        val hstFilt = IntentFilter()
        hstFilt.addAction(Intent.ACTION_BATTERY_CHANGED)
        // Each call creates and registers a new receiver on the app context, and its broadcasts
        // update BatteryLevel.
        wwkk.app().registerReceiver(batteryReceiver, hstFilt)
    }

    private fun registerSensor() {
        // The manager is fetched once and reused, but the sensor is looked up again on every
        // registration.
        if (sensorManager == null) {
            sensorManager = wwkk.app().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorManager?.registerListener(
            sensorListener,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    fun isMoving(): Boolean {
        return moving
    }

    fun resetMoving() {
        moving = false
    }

    fun startTracking(){
        wwkk.appTracer().addListener(object : AppStateListener {
            override fun onActivityEnter(enterActivityName: String, realEnterActivity: WeakReference<Activity>) {
                TouchEventBuilder.Detector?.resetRequestCount()
                registerSensor()
            }
            override fun onActivityLeave(lastActivityName: String, realLastActivity: WeakReference<Activity>) {
                unregisterSensor()
            }
        })
        //电池广播注册
        registerBatteryReceiver()
    }

    fun onTouch(motionEvent: MotionEvent){
        val initConfig = wwkk.config().getInitConfig()
        // Does nothing when the init config is missing or anti-cheat is turned off.
        if (initConfig != null && initConfig.isAntiCheatEnabled){
            TouchEventCollector.recordTouchEvent(
                wwkk.app().applicationContext,
                motionEvent,
                0
            )
        }
    }
}
