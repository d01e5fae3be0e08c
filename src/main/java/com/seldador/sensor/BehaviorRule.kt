package com.seldador.sensor

import com.seldador.core.model.Category

/** A behavioral rule. */
interface BehaviorRule {
    /**
     * The engine adds the triggering event to the window before calling onEvent.
     */
    val id: String
    val category: Category

    /**
     * Called for every incoming event. Returns the detections that fire, or an empty
     * list. The rule sees the triggering event [e] and the window [w] of recent history.
     */
    fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection>
}
