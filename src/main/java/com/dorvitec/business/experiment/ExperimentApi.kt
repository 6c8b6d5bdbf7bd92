package com.dorvitec.business.experiment

/** A/B tests: the user's experiment mark, divisions, parameters and hits. */
interface ExperimentApi {
    /** Told once the A/B test client has been initialized. */
    fun interface OnInitializedListener {
        fun onInitialized()
    }

    fun init()
    fun getExperimentMark(): String
    fun addDivision(div: String)
    fun getParamValue(paramName: String, defaultValue: String): String
    fun isInExperiment(experimentName: String): Boolean
}
