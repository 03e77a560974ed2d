package ru.ixdaza.mdm.utils

/**
 * TURN server settings handed to WebRtcController.init; the stub binding ignores them.
 */
class TurnConfig
