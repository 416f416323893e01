package com.zalnovio.app.social;

/**
 * The LinkedIn sharing provider that ConduitFragAct.registerLinkedInProvider takes. The activity keeps
 * no provider, so nothing more is asked of it.
 */
public class LinkedInSocialProvider {
}
