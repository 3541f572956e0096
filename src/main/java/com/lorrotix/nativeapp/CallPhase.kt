/*
 * Stages of a call, from incoming or ringing through to ended.
 */
package com.lorrotix.nativeapp

enum class CallPhase { INCOMING, RINGING, CONNECTING, ACTIVE, RECONNECTING, ENDED }
