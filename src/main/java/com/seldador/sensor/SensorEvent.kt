package com.seldador.sensor

/**
 * OS-neutral sensor events. Every event carries its timestamp, the emitting
 * process id and image, and the [Actor] behind it.
 */
sealed interface SensorEvent {

    /**
     * Every subtype must pass at, pid and image explicitly; none of them gives these a default,
     * unlike actor.
     */
    val at: Long
    /**
     * The emitting process, not a target. ProcessStart keeps its parent separately and defaults
     * parentPid to -1 when no parent is given.
     */
    val pid: Long
    /**
     * The emitting process's image. HandleOpen names the other process in targetImage, so this is
     * never the target.
     */
    val image: String

    /**
     * Every subtype defaults this to Actor.UNKNOWN, so events built without an actor still compile
     * and consumers must handle UNKNOWN.
     */
    val actor: Actor

    /** Process creation. */
    data class ProcessStart(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val commandLine: String = "",
        val parentPid: Long = -1,
        val parentImage: String = "",
    ) : SensorEvent

    /** File modification of kind [op] on [path]; [highEntropy] flags high-entropy content. */
    data class FileModify(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val path: String,
        val op: FileOp,
        val highEntropy: Boolean = false,
    ) : SensorEvent

    /** Shadow copy deletion. */
    data class ShadowCopyDeletion(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val commandLine: String = "",
    ) : SensorEvent

    /** A process opening a handle to another process image. */
    data class HandleOpen(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val targetImage: String,
        val access: String = "",
    ) : SensorEvent

    /** Script / interpreter execution content. */
    data class ScriptExecution(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val engine: ScriptEngine,
        val content: String,
    ) : SensorEvent

    /** Content intake from [source]. */
    data class ContentIntake(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val source: String,
    ) : SensorEvent

    /** Outbound network connect. */
    data class NetworkConnect(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val remoteAddress: String,
        val remotePort: Int,
        val protocol: String = "TCP",
    ) : SensorEvent

    /** DNS query. */
    data class DnsQuery(
        override val at: Long,
        override val pid: Long,
        override val image: String,
        override val actor: Actor = Actor.UNKNOWN,
        val queryName: String,
    ) : SensorEvent
}
