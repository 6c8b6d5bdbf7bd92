package com.fenreto.i;

/** Release stage of an SDK version; a non-release stage shows in the version string as "-NAME". */
public enum Stage {
    ALPHA, BETA, RC, RELEASE
}
