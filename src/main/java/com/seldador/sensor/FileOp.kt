package com.seldador.sensor

/** What happened to a file. */
enum class FileOp { WRITE, RENAME, ENCRYPT_SUSPECTED }
