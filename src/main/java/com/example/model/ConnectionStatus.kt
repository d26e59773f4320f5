/*
 * Enumerates printer connection states, with ERROR distinct from plain DISCONNECTED.
 */
package com.example.model

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
