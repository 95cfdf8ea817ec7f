/*
 * Holds the immutable application, build and device description that UmsClient passes into its
 * Connect message. Instances come only from two factories. createForPlayerSdk makes a "viewer"
 * config with length checks and placeholder device values. createForControlLayerSdk makes a
 * "multicastProxy" config that carries a multicastKey and leaves the API and device fields null.
 * equals and hashCode cover every field, so two configs built from the same arguments compare
 * equal.
 */
package tv.velbedex.ums;

import javax.annotation.Nullable;

import quince.Strings;
import quince.Verify;

public final class UmsConfig {

    public final int appId;
    public final int appVersion;
    /**
     * Set only by the factories, to "viewer" or "multicastProxy".
     */
    public final String type;
    /**
     * buildNumber and buildTime are not checked for null, yet equals and hashCode call methods on
     * them, so both must be non-null.
     */
    public final String buildNumber;
    public final String buildTime;
    /**
     * Same value on every instance, but still part of equals, hashCode and toString.
     */
    public final String appFlavor = "default";

    @Nullable
    public final String rpin;

    @Nullable
    public final String rsid;

    @Nullable
    public final String apiKey;

    @Nullable
    public final Double apiKeyVersion;

    @Nullable
    public final String applicationBundle;

    @Nullable
    public final String deviceManufacturer;

    @Nullable
    public final String deviceModel;

    @Nullable
    public final String deviceVersion;

    @Nullable
    public final String deviceOS;

    @Nullable
    public final String deviceType;

    @Nullable
    public final String multicastKey;

    /**
     * Only type is verified non-null; every other argument is stored as given.
     */
    private UmsConfig(
            int appId,
            int appVersion,
            String type,
            @Nullable String apiKey,
            @Nullable Double apiKeyVersion,
            @Nullable String applicationBundle,
            String buildNumber,
            String buildTime,
            @Nullable String deviceManufacturer,
            @Nullable String deviceModel,
            @Nullable String deviceVersion,
            @Nullable String deviceOS,
            @Nullable String deviceType,
            @Nullable String rpin,
            @Nullable String rsid,
            @Nullable String multicastKey
    ) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.apiKey = apiKey;
        this.apiKeyVersion = apiKeyVersion;
        this.applicationBundle = applicationBundle;
        this.buildNumber = buildNumber;
        this.buildTime = buildTime;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.deviceVersion = deviceVersion;
        this.deviceOS = deviceOS;
        this.deviceType = deviceType;
        this.rpin = rpin;
        this.rsid = rsid;
        this.multicastKey = multicastKey;
        this.type = Verify.verifyNotNull(type);
    }

    /**
     * Parameter order differs from the constructor: here deviceOS and deviceType come before
     * manufacturer, model and version, and the call below reorders them.
     */
    public static UmsConfig createForPlayerSdk(
            int appId,
            int appVersion,
            @Nullable String apiKey,
            @Nullable Double apiKeyVersion,
            @Nullable String applicationBundle,
            String buildNumber,
            String buildTime,
            @Nullable String deviceOS,
            @Nullable String deviceType,
            @Nullable String deviceManufacturer,
            @Nullable String deviceModel,
            @Nullable String deviceVersion,
            @Nullable String rpin,
            @Nullable String rsid
    ) {
        // Strings longer than 255 characters fail verification; a 255-character value passes, and
        // null skips the check.
        if (apiKey != null) {
            Verify.verify(apiKey.length() <= 255);
        }
        if (applicationBundle != null) {
            Verify.verify(applicationBundle.length() <= 255);
        }
        // Null or empty device values become placeholders, e.g. deviceModel "" or null gives
        // "UnknownModel"; apiKeyVersion, rpin and rsid are passed as given, and multicastKey is
        // always null.
        return new UmsConfig(appId, appVersion, "viewer", apiKey, apiKeyVersion,
                applicationBundle, buildNumber, buildTime,
                Strings.isNullOrEmpty(deviceManufacturer) ? "UnknownManufacturer" : deviceManufacturer,
                Strings.isNullOrEmpty(deviceModel) ? "UnknownModel" : deviceModel,
                Strings.isNullOrEmpty(deviceVersion) ? "UnknownVersion" : deviceVersion,
                Strings.isNullOrEmpty(deviceOS) ? "UnknownOS" : deviceOS,
                Strings.isNullOrEmpty(deviceType) ? "UnknownType" : deviceType, rpin, rsid, null
        );
    }


    /**
     * Device fields stay null here rather than getting the placeholder names, and multicastKey is
     * stored without a null check.
     */
    public static UmsConfig createForControlLayerSdk(
            int appId,
            int appVersion,
            String multicastKey,
            String buildNumber,
            String buildTime,
            @Nullable String rpin,
            @Nullable String rsid
    ) {
        return new UmsConfig(appId, appVersion, "multicastProxy", null, null,
                null, buildNumber, buildTime, null, null, null, null, null,
                rpin, rsid, multicastKey);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Compares with getClass(); the class is final, so this matches only UmsConfig instances.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UmsConfig umsConfig = (UmsConfig) o;

        if (appId != umsConfig.appId) {
            return false;
        }
        if (appVersion != umsConfig.appVersion) {
            return false;
        }
        if (!type.equals(umsConfig.type)) {
            return false;
        }
        if (!buildNumber.equals(umsConfig.buildNumber)) {
            return false;
        }
        if (!buildTime.equals(umsConfig.buildTime)) {
            return false;
        }
        if (!appFlavor.equals(umsConfig.appFlavor)) {
            return false;
        }
        if (rpin != null ? !rpin.equals(umsConfig.rpin) : umsConfig.rpin != null) {
            return false;
        }
        if (rsid != null ? !rsid.equals(umsConfig.rsid) : umsConfig.rsid != null) {
            return false;
        }
        if (apiKey != null ? !apiKey.equals(umsConfig.apiKey) : umsConfig.apiKey != null) {
            return false;
        }
        // Double.equals compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN.
        if (apiKeyVersion != null
                ? !apiKeyVersion.equals(umsConfig.apiKeyVersion)
                : umsConfig.apiKeyVersion != null) {
            return false;
        }
        if (applicationBundle != null
                ? !applicationBundle.equals(umsConfig.applicationBundle)
                : umsConfig.applicationBundle != null) {
            return false;
        }
        if (deviceManufacturer != null
                ? !deviceManufacturer.equals(umsConfig.deviceManufacturer)
                : umsConfig.deviceManufacturer != null) {
            return false;
        }
        if (deviceModel != null
                ? !deviceModel.equals(umsConfig.deviceModel)
                : umsConfig.deviceModel != null) {
            return false;
        }
        if (deviceVersion != null
                ? !deviceVersion.equals(umsConfig.deviceVersion)
                : umsConfig.deviceVersion != null) {
            return false;
        }
        if (deviceOS != null
                ? !deviceOS.equals(umsConfig.deviceOS)
                : umsConfig.deviceOS != null) {
            return false;
        }
        if (deviceType != null
                ? !deviceType.equals(umsConfig.deviceType)
                : umsConfig.deviceType != null) {
            return false;
        }
        // The last field decides the result directly; two nulls count as equal.
        return multicastKey != null
                ? multicastKey.equals(umsConfig.multicastKey)
                : umsConfig.multicastKey == null
                ;
    }

    @Override
    public int hashCode() {
        // 31-multiplier fold over the same seventeen fields equals compares, with 0 for null; e.g.
        // appId 7 and appVersion 2 give 31*7+2 = 219 before type is mixed in, and int overflow
        // simply wraps.
        int result = appId;
        result = 31 * result + appVersion;
        result = 31 * result + type.hashCode();
        result = 31 * result + buildNumber.hashCode();
        result = 31 * result + buildTime.hashCode();
        result = 31 * result + appFlavor.hashCode();
        result = 31 * result + (rpin != null ? rpin.hashCode() : 0);
        result = 31 * result + (rsid != null ? rsid.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (apiKeyVersion != null ? apiKeyVersion.hashCode() : 0);
        result = 31 * result + (applicationBundle != null ? applicationBundle.hashCode() : 0);
        result = 31 * result + (deviceManufacturer != null ? deviceManufacturer.hashCode() : 0);
        result = 31 * result + (deviceModel != null ? deviceModel.hashCode() : 0);
        result = 31 * result + (deviceVersion != null ? deviceVersion.hashCode() : 0);
        result = 31 * result + (deviceOS != null ? deviceOS.hashCode() : 0);
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + (multicastKey != null ? multicastKey.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields appear in single quotes even when null, printed as 'null'; the ints and
        // apiKeyVersion are unquoted.
        return "UmsConfig{" +
                "appId=" + appId +
                ", appVersion=" + appVersion +
                ", type='" + type + '\'' +
                ", buildNumber='" + buildNumber + '\'' +
                ", buildTime='" + buildTime + '\'' +
                ", appFlavor='" + appFlavor + '\'' +
                ", rpin='" + rpin + '\'' +
                ", rsid='" + rsid + '\'' +
                ", apiKey='" + apiKey + '\'' +
                ", apiKeyVersion=" + apiKeyVersion +
                ", applicationBundle='" + applicationBundle + '\'' +
                ", deviceManufacturer='" + deviceManufacturer + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", deviceVersion='" + deviceVersion + '\'' +
                ", deviceOS='" + deviceOS + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", multicastKey='" + multicastKey + '\'' +
                '}';
    }

}
