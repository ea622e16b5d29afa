package com.obnenor.gandalf.network

/**
 * The config server's base address, such as "http://127.0.0.1:8080".
 */
class Environment(val url: String)
