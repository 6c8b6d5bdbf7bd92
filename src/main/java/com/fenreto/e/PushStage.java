package com.fenreto.e;

/** Stages of a push's life that are reported: received (REC), displayed (ED), acted on (ACT). */
public enum PushStage {
    REC, ED, ACT
}
