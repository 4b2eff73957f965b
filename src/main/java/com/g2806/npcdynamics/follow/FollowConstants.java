package com.g2806.npcdynamics.follow;

/**
 * Centralized constants for Follow tunables.
 */
public final class FollowConstants {

    private FollowConstants() {
    }

    public static final float HEAD_TURN_BODY_ALIGN_THRESHOLD = 25.0f; // degrees
    public static final float HEAD_PITCH_LIMIT = 60.0f;
}
