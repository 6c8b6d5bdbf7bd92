package com.dorvitec.business.func.firebase.dynamiclink

/** The handler a PendingLinkStore hands deep links to when no pending link claims them. */
interface DefaultLinkHandler
