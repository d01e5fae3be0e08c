package com.seldador.sensor

import com.seldador.core.model.Finding

/** A finding plus what, if anything, the engine wants to do about it. */
data class Detection(
    val finding: Finding,
    val response: Response,
    /** The process to act on, when the response is a suspend or kill. */
    val targetPid: Long? = null,
)
