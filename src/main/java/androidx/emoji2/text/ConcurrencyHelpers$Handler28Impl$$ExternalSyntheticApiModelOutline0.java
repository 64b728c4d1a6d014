/*
 * Static factory methods that each construct one Android platform object, either a builder or
 * request for ad selection, custom audiences and web measurement registration, or an accessibility
 * touch-delegate record, and return it. The class holds no state, so calls need no particular
 * order.
 */
package androidx.emoji2.text;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.common.AdData;
import android.adservices.customaudience.CustomAudience;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.customaudience.TrustedBiddingData;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Map;

public final /* synthetic */ class ConcurrencyHelpers$Handler28Impl$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    /**
     * Pairs an ad selection id with the config it was chosen under into an impression-report
     * request; both arguments pass through unchecked.
     */
    public static /* synthetic */ ReportImpressionRequest m(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    public static /* synthetic */ AdData.Builder m_2() {
        return new AdData.Builder();
    }

    public static /* synthetic */ CustomAudience.Builder m_3() {
        return new CustomAudience.Builder();
    }

    public static /* synthetic */ JoinCustomAudienceRequest.Builder m_4() {
        return new JoinCustomAudienceRequest.Builder();
    }

    public static /* synthetic */ LeaveCustomAudienceRequest.Builder m_5() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    public static /* synthetic */ TrustedBiddingData.Builder m_6() {
        return new TrustedBiddingData.Builder();
    }

    /**
     * Both arguments go unchanged to the source-registration builder; m_7 takes the same (List,
     * Uri) shape but builds the trigger-registration variant instead.
     */
    public static /* synthetic */ WebSourceRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(list, uri);
    }

    public static /* synthetic */ WebTriggerRegistrationRequest.Builder m_7(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    /**
     * The map is handed directly to the touch-delegate constructor, so its contents define the
     * delegated regions.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * This and m$1 have empty bodies, so calling either has no effect.
     */
    public static /* synthetic */ void m_8() {
    }

    public static /* synthetic */ void m$1() {
    }
}
