/*
 * Transport used by RequestManager for experiment sync and prefetch calls.
 */
package com.cloud.sdk.abtest;

interface ExperimentRequester {
    SyncResult syncExperiments(RequestContext requestContext, ExpRecordList expRecordList);

    PrefetchResult prefetchExperiments(RequestContext requestContext);
}
