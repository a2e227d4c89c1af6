package com.dalvevex.light;

/**
 * The kinds of stage light. Packets send the ordinal, so new kinds go at the end.
 */
public enum StageLightType {
    LASER,
    DISCO_BALL
}
