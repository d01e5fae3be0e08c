package com.seldador.sensor

/**
 * Who a detected action is attributed to.
 */
enum class Actor {
    /** You, the keyboard and mouse, directly. */
    USER,
    /** The OS or a legitimate system process acted. */
    SYSTEM,
    /** An AI agent or its tooling drove the action. */
    AI_AGENT,
    /** An MCP server (stdio/http) performed the action. */
    MCP_SERVER,
    /** Cannot be attributed. */
    UNKNOWN
}
