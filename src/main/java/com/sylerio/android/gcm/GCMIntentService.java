/*
 * Abstract base for the app's GCM message-handling intent service.
 */
package com.sylerio.android.gcm;

import com.google.android.gcm.GCMBaseIntentService;

public abstract class GCMIntentService extends GCMBaseIntentService {
}
