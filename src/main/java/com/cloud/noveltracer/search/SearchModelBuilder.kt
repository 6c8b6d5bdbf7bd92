package com.cloud.noveltracer.search

/** The search-event builder under the name the search tab imports. */
typealias SearchModelBuilder = NtuSearchBuilder
