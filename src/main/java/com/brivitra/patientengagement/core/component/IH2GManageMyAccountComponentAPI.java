/*
 * Contract for the community account-management feature: an intent that opens account management
 * for a given context, checks on whether the community feature is enabled and available, and setup
 * through a location URL and an initialize call.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    /**
     * Each constant maps to one DeepLinkFeatureIdentifier, which getValue returns; for example,
     * TESTRESULT gives TEST_RESULTS and MANAGEMYACCOUNT gives COMMUNITY_MANAGE_LINKED.
     */
    public enum CommunityUpdateContext {
        ALLERGIES(DeepLinkFeatureIdentifier.ALLERGIES),
        HEALTHISSUES(DeepLinkFeatureIdentifier.HEALTH_ISSUES),
        APPOINTMENTS(DeepLinkFeatureIdentifier.APPOINTMENTS),
        TESTRESULT(DeepLinkFeatureIdentifier.TEST_RESULTS),
        MEDICATION(DeepLinkFeatureIdentifier.MEDICATIONS),
        MANAGEMYACCOUNT(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED);
        
        /**
         * Not declared final, but it is assigned only in the constructor.
         */
        private DeepLinkFeatureIdentifier communityUpdateContextURL;

        CommunityUpdateContext(DeepLinkFeatureIdentifier deepLinkFeatureIdentifier) {
            this.communityUpdateContextURL = deepLinkFeatureIdentifier;
        }

        public DeepLinkFeatureIdentifier getValue() {
            return this.communityUpdateContextURL;
        }
    }

    Intent getManageMyAccountIntent(PatientContext patientContext, Context context, CommunityUpdateContext communityUpdateContext);

    boolean isCommunityEnabled();

    boolean isCommunityAvailable();

    void setCommunityLocation(String url);

    void initializeCommunity(Context context);
}
