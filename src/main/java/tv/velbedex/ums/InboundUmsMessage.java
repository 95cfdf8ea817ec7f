/*
 * Defines the immutable value types grouped under the InboundUmsMessage marker interface: a Ping
 * carrying a timestamp, a field-less Accept, a family of rejection types split into Reject and
 * InternalReject, and a ModuleInfoUpdate that pairs a set of disabled module types with a map of
 * ModuleInfo payloads. The payload classes nest further value types for CDN servers, stream
 * formats and their access rules, viewer counts, logos, stream metadata, an age limit and chat
 * settings. Each class takes all of its final fields in its constructor and implements equals,
 * hashCode and toString over those fields; equals accepts only an object of exactly the same
 * class. Beyond value semantics the behaviour is small: StreamModule.isOnline,
 * SegmentedStreamFormat.hashForChunkId, Logo.isVelbedexLogo with Align.valueForPosition, and
 * AgeLock.validate. No method mutates state, so instances can be compared, hashed and shared
 * freely as long as the collections passed in are not changed afterwards.
 */
package tv.velbedex.ums;

import com.google.gson.JsonElement;

import hirondelle.date4j.DateTime;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;
import khernyo.gson.nullsafe.NullSafeOptional;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Years;

import quince.Optional;
import quince.Preconditions;

import tv.velbedex.ums.subscribe.InboundSubscribeMessage;

/**
 * Marker interface with no methods. Member types declared inside an interface are implicitly
 * public and static, so ModuleInfoUpdate, ModuleInfo, StreamAccess and AccessMode are reachable
 * from other packages even though they carry no modifiers.
 */
public interface InboundUmsMessage {

    /**
     * Heartbeat-style message holding only a timestamp. It implements both InboundUmsMessage and
     * InboundSubscribeMessage, so one instance can be passed where either type is expected.
     */
    @NullSafeNullable
    public static final class Ping implements InboundUmsMessage, InboundSubscribeMessage {

        /**
         * Boxed Long rather than a primitive, so the constructor accepts null; equals and hashCode
         * then fail with a NullPointerException because they call methods on this field.
         */
        public final Long timestamp;

        public Ping(Long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // getClass comparison rather than instanceof; because the class is final the two give
            // the same answer, and the same pattern is used by every class in the interface.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Ping ping = (Ping) o;

            // Only this side's timestamp must be non-null; a null timestamp on the other Ping
            // makes Long.equals return false instead of throwing.
            return timestamp.equals(ping.timestamp);

        }

        @Override
        public int hashCode() {
            // Long.hashCode folds the high and low 32 bits with XOR, so a timestamp of 5 hashes to
            // 5, and equal timestamps always give equal hashes, matching equals.
            return timestamp.hashCode();
        }

        @Override
        public String toString() {
            return "Ping{" +
                    "timestamp=" + timestamp +
                    '}';
        }

    }

    /**
     * Has no fields, so every Accept equals every other Accept: equals is true for any non-null
     * argument of exactly this class, and hashCode returns the constant 0, which keeps the equals
     * and hashCode contract.
     */
    @Deprecated
    @NullSafeNullable
    public static final class Accept implements InboundUmsMessage {

        @Override
        public boolean equals(@Nullable Object that) {
            return this == that || that != null && getClass() == that.getClass();
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            // getSimpleName returns the unqualified class name, so toString yields the string
            // "Accept{}".
            return getClass().getSimpleName() + "{}";
        }

    }

    /**
     * Common supertype of both rejection families, so a single variable or parameter can hold any
     * rejection while code that cares can still test for Reject or InternalReject separately.
     */
    public interface RejectBase extends InboundUmsMessage {}

    /**
     * Implemented here by UnknownReject, the lock classes, InvalidApplicationReject,
     * MulticastProxyReject and AgeLock. RejectModule bounds its type parameter by this interface,
     * so an InternalReject type cannot be the reject a RejectModule returns.
     */
    public static interface Reject extends RejectBase {}

    /**
     * Among the types declared in this interface, only ClusterReject implements this.
     */
    public static interface InternalReject extends RejectBase {}

    /**
     * Rejection that keeps a reason string plus an untyped Gson JsonElement tree for its details,
     * instead of typed fields. The fields are private and have no getters, so within this class
     * only equals, hashCode and toString read them.
     */
    @NullSafeNullable
    public static final class UnknownReject implements Reject {

        private final String reason;
        private final JsonElement info;

        public UnknownReject(String reason, JsonElement info) {
            this.reason = reason;
            this.info = info;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UnknownReject that = (UnknownReject) o;

            // Both fields of this object must be non-null, since equals is called on each; the
            // order of the two checks does not change the result, only which comparison runs
            // first.
            return info.equals(that.info) && reason.equals(that.reason);

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination: with a reason whose hash is 97 and info whose
            // hash is 98, the result is 31 * 97 + 98 = 3105. Int overflow wraps silently, which is
            // harmless for a hash.
            int result = reason.hashCode();
            result = 31 * result + info.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "UnknownReject{" +
                    "reason='" + reason + '\'' +
                    ", info=" + info +
                    '}';
        }

    }

    /**
     * Lock rejection carrying one Boolean flag. Two instances are equal only when both flags hold
     * the same Boolean value.
     */
    @NullSafeNullable
    public static final class PasswordLock implements Reject {

        public final Boolean generatedPassword;

        public PasswordLock(Boolean generatedPassword) {
            this.generatedPassword = generatedPassword;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            PasswordLock that1 = (PasswordLock) that;

            // generatedPassword on this side must be non-null; Boolean.equals returns false rather
            // than throwing when the other flag is null.
            return generatedPassword.equals(that1.generatedPassword);

        }

        @Override
        public int hashCode() {
            // Boolean.hashCode is 1231 for true and 1237 for false, so the hash is one of exactly
            // two values whenever the flag is set.
            return generatedPassword.hashCode();
        }

        @Override
        public String toString() {
            return "PasswordLock{" +
                    "generatedPassword=" + generatedPassword +
                    '}';
        }
    }

    /**
     * Lock rejection with a message token and a url, both kept as plain strings; the url is not
     * parsed or checked here, unlike the URI-typed fields of Logo.
     */
    @NullSafeNullable
    public static final class HashLock implements Reject {

        public final String messageToken;
        public final String url;

        public HashLock(String messageToken, String url) {
            this.messageToken = messageToken;
            this.url = url;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            HashLock hashLock = (HashLock) that;

            // Returns at the first mismatching field; both fields of this object must be non-null,
            // because equals is called on each of them.
            if (!messageToken.equals(hashLock.messageToken)) return false;
            if (!url.equals(hashLock.url)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Worked example: a token hashing to 97 and a url hashing to 98 give 31 * 97 + 98 =
            // 3105; swapping the two strings gives 31 * 98 + 97 = 3135, so field order matters to
            // the hash.
            int result = messageToken.hashCode();
            result = 31 * result + url.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "HashLock{" +
                    "messageToken='" + messageToken + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Lock rejection identified by a message token alone; it is never equal to a Nonexistent with
     * the same token, because the getClass check separates the two classes.
     */
    @NullSafeNullable
    public static final class ReferrerLock implements Reject {

        public final String messageToken;

        public ReferrerLock(String messageToken) {
            this.messageToken = messageToken;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            ReferrerLock that1 = (ReferrerLock) that;

            return messageToken.equals(that1.messageToken);

        }

        @Override
        public int hashCode() {
            return messageToken.hashCode();
        }

        @Override
        public String toString() {
            return "ReferrerLock{" +
                    "messageToken='" + messageToken + '\'' +
                    '}';
        }

    }

    /**
     * Lock rejection with a message token, a country code and an Integer limit; all three must
     * match for equality.
     */
    @NullSafeNullable
    public static final class GeoLock implements Reject {

        public final String messageToken;
        public final String countryCode;
        public final Integer limit;

        public GeoLock(String messageToken, String countryCode, Integer limit) {
            this.messageToken = messageToken;
            this.countryCode = countryCode;
            this.limit = limit;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            GeoLock geoLock = (GeoLock) that;

            if (!messageToken.equals(geoLock.messageToken)) return false;
            if (!countryCode.equals(geoLock.countryCode)) return false;
            // Integer.equals compares values, so two limits of 3 stored in different Integer
            // objects still count as equal, which a == comparison would not guarantee outside the
            // small cached range.
            return limit.equals(geoLock.limit);

        }

        @Override
        public int hashCode() {
            // Expands to 961 * h(token) + 31 * h(country) + h(limit) in wrapping int arithmetic;
            // with hashes 97 and 98 and a limit of 3, that is 93217 + 3038 + 3 = 96258.
            int result = messageToken.hashCode();
            result = 31 * result + countryCode.hashCode();
            result = 31 * result + limit.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "GeoLock{" +
                    "messageToken='" + messageToken + '\'' +
                    ", countryCode='" + countryCode + '\'' +
                    ", limit=" + limit +
                    '}';
        }
    }

    /**
     * Rejection naming a message token only; same shape as ReferrerLock but a different class, so
     * instances of the two are never equal.
     */
    @NullSafeNullable
    public static final class Nonexistent implements Reject {

        public final String messageToken;

        public Nonexistent(String messageToken) {
            this.messageToken = messageToken;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            Nonexistent that1 = (Nonexistent) that;

            return messageToken.equals(that1.messageToken);

        }

        @Override
        public int hashCode() {
            return messageToken.hashCode();
        }

        @Override
        public String toString() {
            return "Nonexistent{" +
                    "messageToken='" + messageToken + '\'' +
                    '}';
        }

    }

    /**
     * Rejection that carries a free-form error message rather than a message token.
     */
    @NullSafeNullable
    public static final class PlayerSdkLock implements Reject {

        public final String errorMessage;

        public PlayerSdkLock(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            PlayerSdkLock that1 = (PlayerSdkLock) that;

            return errorMessage.equals(that1.errorMessage);

        }

        @Override
        public int hashCode() {
            return errorMessage.hashCode();
        }

        @Override
        public String toString() {
            return "PlayerSdkLock{" +
                    "errorMessage='" + errorMessage + '\'' +
                    '}';
        }
    }

    /**
     * Lock rejection carrying both a message token and a human-readable message; equality needs
     * both strings to match.
     */
    @NullSafeNullable
    public static final class ViewerHourLimitLock implements Reject {

        public final String messageToken;

        public final String message;

        public ViewerHourLimitLock(String messageToken, String message) {
            this.messageToken = messageToken;
            this.message = message;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            ViewerHourLimitLock that1 = (ViewerHourLimitLock) that;

            // Token is compared before message; both fields of this object must be non-null, or
            // equals throws a NullPointerException.
            if (!messageToken.equals(that1.messageToken)) return false;
            return message.equals(that1.message);

        }

        @Override
        public int hashCode() {
            int result = messageToken.hashCode();
            result = 31 * result + message.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ViewerHourLimitLock{" +
                    "messageToken='" + messageToken + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Same single errorMessage shape as PlayerSdkLock; an InvalidApplicationReject and a
     * PlayerSdkLock with the same message are still unequal because getClass differs.
     */
    @NullSafeNullable
    public static final class InvalidApplicationReject implements Reject {

        public final String errorMessage;

        public InvalidApplicationReject(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            InvalidApplicationReject that1 = (InvalidApplicationReject) that;

            return errorMessage.equals(that1.errorMessage);

        }

        @Override
        public int hashCode() {
            return errorMessage.hashCode();
        }

        @Override
        public String toString() {
            return "InvalidApplicationReject{" +
                    "errorMessage='" + errorMessage + '\'' +
                    '}';
        }
    }

    /**
     * Another single-errorMessage rejection; like the other classes in this group, equality
     * depends on both the exact class and the message text.
     */
    @NullSafeNullable
    public static final class MulticastProxyReject implements Reject {

        public final String errorMessage;

        public MulticastProxyReject(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            MulticastProxyReject that1 = (MulticastProxyReject) that;

            return errorMessage.equals(that1.errorMessage);

        }

        @Override
        public int hashCode() {
            return errorMessage.hashCode();
        }

        @Override
        public String toString() {
            return "MulticastProxyReject{" +
                    "errorMessage='" + errorMessage + '\'' +
                    '}';
        }
    }

    /**
     * The one InternalReject here, naming a cluster and a host; because it does not implement
     * Reject, it cannot be the reject that a RejectModule returns.
     */
    @NullSafeNullable
    public static final class ClusterReject implements InternalReject {

        public final String name;
        public final String host;

        public ClusterReject(String name, String host) {
            this.name = name;
            this.host = host;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ClusterReject that = (ClusterReject) o;

            // Host is compared before name while hashCode starts from name; the order differs but
            // both use the same two fields, so equal objects still hash equally.
            return host.equals(that.host) && name.equals(that.name);

        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + host.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ClusterReject{" +
                    "name='" + name + '\'' +
                    ", host='" + host + '\'' +
                    '}';
        }
    }

    /**
     * Pairs a set of disabled module types with a map from module type to its payload. The
     * constructor stores the caller's set and map directly, so later changes the caller makes to
     * them show through this object and change its equals and hashCode. Nothing here checks that a
     * disabled type is missing from the map, or that a payload matches the type it is filed under;
     * the wildcard ModuleInfoType<?> leaves that open at compile time.
     */
    final class ModuleInfoUpdate implements InboundUmsMessage {

        public final Set<ModuleInfoType<?>> disabled;
        public final Map<ModuleInfoType<?>, ModuleInfo> moduleInfo;

        public ModuleInfoUpdate(Set<ModuleInfoType<?>> disabled,
                                Map<ModuleInfoType<?>, ModuleInfo> moduleInfo) {

            this.disabled = disabled;
            this.moduleInfo = moduleInfo;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ModuleInfoUpdate that = (ModuleInfoUpdate) o;

            // Set.equals and Map.equals compare contents under the java.util contracts, so two
            // updates built from different collection classes with the same entries are equal.
            return disabled.equals(that.disabled) && moduleInfo.equals(that.moduleInfo);

        }

        @Override
        public int hashCode() {
            // Set.hashCode and Map.hashCode are defined by their entries, which keeps this hash
            // consistent with the content-based equals above.
            int result = disabled.hashCode();
            result = 31 * result + moduleInfo.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ModuleInfoUpdate{" +
                    "disabled=" + disabled +
                    ", moduleInfo=" + moduleInfo +
                    '}';
        }
    }

    /**
     * Marker for the payloads stored in ModuleInfoUpdate.moduleInfo; implemented here by
     * CdnConfigModule, StreamModule, AllViewersModule, ViewersModule, LogoModule, MetaModule,
     * BroadcastStartTimeModule, AgeLockModule and ChatModule.
     */
    interface ModuleInfo {}

    /**
     * A module that can also supply a Reject; AgeLockModule is the implementer declared here,
     * returning its AgeLock so the same object serves as payload and rejection.
     */
    public interface RejectModule<T extends Reject> {
        T getReject();
    }

    /**
     * ModuleInfo wrapper around a single CdnConfig; equality and hash delegate to that config.
     */
    @NullSafeNullable
    public static final class CdnConfigModule implements ModuleInfo {

        public final CdnConfig cdnConfig;

        public CdnConfigModule(CdnConfig cdnConfig) {
            this.cdnConfig = cdnConfig;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CdnConfigModule that = (CdnConfigModule) o;

            return cdnConfig.equals(that.cdnConfig);

        }

        @Override
        public int hashCode() {
            return cdnConfig.hashCode();
        }

        @Override
        public String toString() {
            return "CdnConfigModule{" +
                    "cdnConfig=" + cdnConfig +
                    '}';
        }
    }

    /**
     * A protocol string plus an ordered list of providers. List.equals is order-sensitive, so the
     * same providers listed in a different order make two configs unequal.
     */
    @NullSafeNullable
    public static final class CdnConfig {

        public final String protocol;
        public final List<CdnProvider> cdnProviders;

        public CdnConfig(String protocol, List<CdnProvider> cdnProviders) {
            this.protocol = protocol;
            this.cdnProviders = cdnProviders;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CdnConfig cdnConfig = (CdnConfig) o;

            if (!protocol.equals(cdnConfig.protocol)) return false;
            return cdnProviders.equals(cdnConfig.cdnProviders);

        }

        @Override
        public int hashCode() {
            int result = protocol.hashCode();
            result = 31 * result + cdnProviders.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "CdnConfig{" +
                    "protocol='" + protocol + '\'' +
                    ", cdnProviders=" + cdnProviders +
                    '}';
        }
    }

    /**
     * A named provider with a best-server flag and a list of locations.
     */
    @NullSafeNullable
    public static final class CdnProvider {

        public final String name;
        public final Boolean useBestServer;
        public final List<CdnLocation> cdnLocations;

        /**
         * The primitive boolean parameter is autoboxed into the Boolean field, so useBestServer is
         * never null when built through this constructor, which equals and hashCode depend on
         * because they call methods on it.
         */
        public CdnProvider(String name, boolean useBestServer, List<CdnLocation> cdnLocations) {
            this.name = name;
            this.useBestServer = useBestServer;
            this.cdnLocations = cdnLocations;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CdnProvider that = (CdnProvider) o;

            if (!name.equals(that.name)) return false;
            if (!useBestServer.equals(that.useBestServer)) return false;
            return cdnLocations.equals(that.cdnLocations);

        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + useBestServer.hashCode();
            result = 31 * result + cdnLocations.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "CdnProvider{" +
                    "name='" + name + '\'' +
                    ", useBestServer=" + useBestServer +
                    ", cdnLocations=" + cdnLocations +
                    '}';
        }
    }

    /**
     * Location entry whose name is optional while the fallback flag and the server list are plain
     * fields.
     */
    @NullSafeOptional
    public static final class CdnLocation {

        public final Boolean cdnFallbackEnabled;
        public final Optional<String> location;
        public final List<CdnServer> cdnServers;

        /**
         * cdnFallbackEnabled arrives as a primitive and is boxed, so only location and cdnServers
         * can be null after construction.
         */
        public CdnLocation(boolean cdnFallbackEnabled, Optional<String> location, List<CdnServer> cdnServers) {
            this.cdnFallbackEnabled = cdnFallbackEnabled;
            this.location = location;
            this.cdnServers = cdnServers;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CdnLocation that = (CdnLocation) o;

            if (!cdnFallbackEnabled.equals(that.cdnFallbackEnabled)) return false;
            if (!location.equals(that.location)) return false;
            return cdnServers.equals(that.cdnServers);

        }

        @Override
        public int hashCode() {
            int result = cdnFallbackEnabled.hashCode();
            result = 31 * result + location.hashCode();
            result = 31 * result + cdnServers.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "CdnLocation{" +
                    "cdnFallbackEnabled=" + cdnFallbackEnabled +
                    ", location=" + location +
                    ", cdnServers=" + cdnServers +
                    '}';
        }
    }

    /**
     * A host and a path kept as separate strings; nothing in this class joins them into an
     * address.
     */
    @NullSafeNullable
    public static final class CdnServer {

        public final String host;
        public final String path;

        public CdnServer(String host, String path) {
            this.host = host;
            this.path = path;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CdnServer cdnServer = (CdnServer) o;

            if (!host.equals(cdnServer.host)) return false;
            return path.equals(cdnServer.path);

        }

        @Override
        public int hashCode() {
            int result = host.hashCode();
            result = 31 * result + path.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "CdnServer{" +
                    "host='" + host + '\'' +
                    ", path='" + path + '\'' +
                    '}';
        }
    }

    /**
     * ModuleInfo wrapper around a StreamOutline that adds an online check.
     */
    @NullSafeNullable
    public static final class StreamModule implements ModuleInfo {

        public final StreamOutline streamOutline;

        public StreamModule(StreamOutline streamOutline) {
            this.streamOutline = streamOutline;
        }

        /**
         * Unboxes contentAvailable; StreamOutline's constructor boxes a primitive boolean into it,
         * so for outlines built that way the value is never null and this cannot throw.
         */
        public boolean isOnline() {
            return streamOutline.contentAvailable;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StreamModule that = (StreamModule) o;

            return streamOutline.equals(that.streamOutline);

        }

        @Override
        public int hashCode() {
            return streamOutline.hashCode();
        }

        @Override
        public String toString() {
            return "StreamModule{" +
                    "streamOutline=" + streamOutline +
                    '}';
        }

    }

    /**
     * Summary of a stream: availability flag, source media id, the formats on offer and a version
     * number.
     */
    @NullSafeNullable
    public static final class StreamOutline {

        public final Boolean contentAvailable;
        public final Long sourceMedia;
        public final StreamFormatHolder streamFormats;
        public final Integer version;

        /**
         * Three of the four parameters are primitives boxed into wrapper fields, so only
         * streamFormats can be null after construction; the wrapper types let equals call equals
         * on every field uniformly.
         */
        public StreamOutline(boolean contentAvailable, long sourceMedia, StreamFormatHolder streamFormats, int version) {
            this.contentAvailable = contentAvailable;
            this.sourceMedia = sourceMedia;
            this.streamFormats = streamFormats;
            this.version = version;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StreamOutline that = (StreamOutline) o;

            if (!contentAvailable.equals(that.contentAvailable)) return false;
            if (!sourceMedia.equals(that.sourceMedia)) return false;
            if (!streamFormats.equals(that.streamFormats)) return false;
            return version.equals(that.version);

        }

        @Override
        public int hashCode() {
            int result = contentAvailable.hashCode();
            result = 31 * result + sourceMedia.hashCode();
            result = 31 * result + streamFormats.hashCode();
            result = 31 * result + version.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "StreamOutline{" +
                    "contentAvailable=" + contentAvailable +
                    ", sourceMedia=" + sourceMedia +
                    ", streamFormats=" + streamFormats +
                    ", version=" + version +
                    '}';
        }

    }

    /**
     * One Optional slot per delivery format; any subset of the five may be present, and equals
     * compares all five slots in turn.
     */
    @NullSafeOptional
    public static final class StreamFormatHolder {

        public final Optional<SimpleStreamFormat> hlsImproved;

        public final Optional<SimpleStreamFormat> hlsRfc;

        public final Optional<SimpleStreamFormat> hlsMp4Rfc;

        public final Optional<SimpleStreamFormat> mp4;

        public final Optional<SegmentedStreamFormat> mp4Segmented;

        public StreamFormatHolder(Optional<SimpleStreamFormat> hlsImproved, Optional<SimpleStreamFormat> hlsRfc, Optional<SimpleStreamFormat> hlsMp4Rfc, Optional<SimpleStreamFormat> mp4, Optional<SegmentedStreamFormat> mp4Segmented) {
            this.hlsImproved = hlsImproved;
            this.hlsRfc = hlsRfc;
            this.hlsMp4Rfc = hlsMp4Rfc;
            this.mp4 = mp4;
            this.mp4Segmented = mp4Segmented;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StreamFormatHolder that = (StreamFormatHolder) o;

            if (!hlsImproved.equals(that.hlsImproved)) return false;
            if (!hlsRfc.equals(that.hlsRfc)) return false;
            if (!hlsMp4Rfc.equals(that.hlsMp4Rfc)) return false;
            if (!mp4.equals(that.mp4)) return false;
            return mp4Segmented.equals(that.mp4Segmented);

        }

        @Override
        public int hashCode() {
            int result = hlsImproved.hashCode();
            result = 31 * result + hlsRfc.hashCode();
            result = 31 * result + hlsMp4Rfc.hashCode();
            result = 31 * result + mp4.hashCode();
            result = 31 * result + mp4Segmented.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "StreamFormatHolder{" +
                    "hlsImproved=" + hlsImproved +
                    ", hlsRfc=" + hlsRfc +
                    ", hlsMp4Rfc=" + hlsMp4Rfc +
                    ", mp4=" + mp4 +
                    ", mp4Segmented=" + mp4Segmented +
                    '}';
        }
    }

    /**
     * A format described only by how its content is reached; SegmentedStreamFormat adds chunk
     * timing, tracks and hashes on top of the same ContentAccess.
     */
    @NullSafeNullable
    public static final class SimpleStreamFormat {

        public final ContentAccess contentAccess;

        public SimpleStreamFormat(ContentAccess contentAccess) {
            this.contentAccess = contentAccess;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SimpleStreamFormat that = (SimpleStreamFormat) o;

            return contentAccess.equals(that.contentAccess);

        }

        @Override
        public int hashCode() {
            return contentAccess.hashCode();
        }

        @Override
        public String toString() {
            return "SimpleStreamFormat{" +
                    "contentAccess=" + contentAccess +
                    '}';
        }

    }

    /**
     * Segmented format: access rules, target chunk duration in milliseconds, a chunk id, the list
     * of tracks and a table of hashes keyed by chunk bucket.
     */
    @NullSafeNullable
    public static final class SegmentedStreamFormat {
        /**
         * Width of each chunk-id bucket in hashes; with 10, chunk ids 1230 through 1239 all share
         * the entry under the key "1230".
         */
        private static final int HASH_CHUNK_RANGE = 10;

        public final ContentAccess contentAccess;
        public final Integer chunkTargetDurationMillis;
        public final Long chunkId;
        public final List<TrackInfo> tracks;
        /**
         * Keys are the decimal strings that Long.toString produces for bucket starts, so a key
         * written with leading zeros or a plus sign, such as "01230", would never be found by
         * hashForChunkId.
         */
        public final Map<String, String> hashes;

        /**
         * One media track of the segmented format; contentType, sourceStreamVersion, segmentUrl
         * and bitrate are plain fields, while the other nine are Optional.
         */
        @NullSafeOptional
        public static final class TrackInfo {
            public final String contentType;
            public final Integer sourceStreamVersion;
            public final Optional<String> codec;
            public final String segmentUrl;
            public final Optional<String> initUrl;
            public final Integer bitrate;
            public final Optional<Boolean> transcoded;
            public final Optional<Integer> width;
            public final Optional<Integer> height;
            public final Optional<Boolean> isDefault;
            public final Optional<String> country;
            public final Optional<String> language;
            public final Optional<String> label;

            public TrackInfo(String contentType, Integer sourceStreamVersion, Optional<String> codec, String segmentUrl, Optional<String> initUrl, Integer bitrate, Optional<Boolean> transcoded, Optional<Integer> width, Optional<Integer> height, Optional<Boolean> isDefault, Optional<String> country, Optional<String> language, Optional<String> label) {
                this.contentType = contentType;
                this.sourceStreamVersion = sourceStreamVersion;
                this.codec = codec;
                this.segmentUrl = segmentUrl;
                this.initUrl = initUrl;
                this.bitrate = bitrate;
                this.transcoded = transcoded;
                this.width = width;
                this.height = height;
                this.isDefault = isDefault;
                this.country = country;
                this.language = language;
                this.label = label;
            }

            @Override
            public boolean equals(@Nullable Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                TrackInfo trackInfo = (TrackInfo) o;

                // Compares all thirteen fields in declaration order and returns at the first
                // mismatch; each field of this object must be non-null for the calls to succeed.
                if (!contentType.equals(trackInfo.contentType)) return false;
                if (!sourceStreamVersion.equals(trackInfo.sourceStreamVersion)) return false;
                if (!codec.equals(trackInfo.codec)) return false;
                if (!segmentUrl.equals(trackInfo.segmentUrl)) return false;
                if (!initUrl.equals(trackInfo.initUrl)) return false;
                if (!bitrate.equals(trackInfo.bitrate)) return false;
                if (!transcoded.equals(trackInfo.transcoded)) return false;
                if (!width.equals(trackInfo.width)) return false;
                if (!height.equals(trackInfo.height)) return false;
                if (!isDefault.equals(trackInfo.isDefault)) return false;
                if (!country.equals(trackInfo.country)) return false;
                if (!language.equals(trackInfo.language)) return false;
                return label.equals(trackInfo.label);

            }

            @Override
            public int hashCode() {
                // Folds all thirteen field hashes with the 31 multiplier in the same order as the
                // fields are declared; int overflow wraps, which is expected for this pattern.
                int result = contentType.hashCode();
                result = 31 * result + sourceStreamVersion.hashCode();
                result = 31 * result + codec.hashCode();
                result = 31 * result + segmentUrl.hashCode();
                result = 31 * result + initUrl.hashCode();
                result = 31 * result + bitrate.hashCode();
                result = 31 * result + transcoded.hashCode();
                result = 31 * result + width.hashCode();
                result = 31 * result + height.hashCode();
                result = 31 * result + isDefault.hashCode();
                result = 31 * result + country.hashCode();
                result = 31 * result + language.hashCode();
                result = 31 * result + label.hashCode();
                return result;
            }

            @Override
            public String toString() {
                return "TrackInfo{" +
                        "contentType='" + contentType + '\'' +
                        ", sourceStreamVersion=" + sourceStreamVersion +
                        ", codec=" + codec +
                        ", segmentUrl='" + segmentUrl + '\'' +
                        ", initUrl=" + initUrl +
                        ", bitrate=" + bitrate +
                        ", transcoded=" + transcoded +
                        ", width=" + width +
                        ", height=" + height +
                        ", isDefault=" + isDefault +
                        ", country=" + country +
                        ", language=" + language +
                        ", label=" + label +
                        '}';
            }
        }

        /**
         * chunkTargetDurationMillis and chunkId arrive as primitives and are boxed, so they are
         * never null after construction; tracks and hashes are stored as given, without copying.
         */
        public SegmentedStreamFormat(ContentAccess contentAccess, int chunkTargetDurationMillis, long chunkId, List<TrackInfo> tracks, Map<String, String> hashes) {
            this.contentAccess = contentAccess;
            this.chunkTargetDurationMillis = chunkTargetDurationMillis;
            this.chunkId = chunkId;
            this.tracks = tracks;
            this.hashes = hashes;
        }

        // Hashes are keyed by the chunk id rounded down to the start of its range.
        @Nullable
        public String hashForChunkId(long chunkId) {
            // The parameter chunkId shadows the field of the same name, and only the parameter is
            // used. Integer division drops the remainder: 1234 / 10 = 123, times 10 = 1230.
            // Division truncates toward zero, so -15 gives -1 * 10 = -10 rather than -20.
            final long normalizedChunkId = chunkId / HASH_CHUNK_RANGE * HASH_CHUNK_RANGE;
            final String chunkIdHashKey = Long.toString(normalizedChunkId);
            // Map.get returns null when no entry exists for the bucket, which is why the method is
            // marked @Nullable; callers must check the result before using it.
            return hashes.get(chunkIdHashKey);
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SegmentedStreamFormat that = (SegmentedStreamFormat) o;

            if (!contentAccess.equals(that.contentAccess)) return false;
            // chunkTargetDurationMillis is an Integer and chunkId a Long; equals compares their
            // values, not their object identity.
            if (!chunkTargetDurationMillis.equals(that.chunkTargetDurationMillis))
                return false;
            if (!chunkId.equals(that.chunkId)) return false;
            if (!tracks.equals(that.tracks)) return false;
            return hashes.equals(that.hashes);

        }

        @Override
        public int hashCode() {
            int result = contentAccess.hashCode();
            result = 31 * result + chunkTargetDurationMillis.hashCode();
            result = 31 * result + chunkId.hashCode();
            result = 31 * result + tracks.hashCode();
            result = 31 * result + hashes.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SegmentedStreamFormat{" +
                    "contentAccess=" + contentAccess +
                    ", chunkTargetDurationMillis=" + chunkTargetDurationMillis +
                    ", chunkId=" + chunkId +
                    ", tracks=" + tracks +
                    ", hashes=" + hashes +
                    '}';
        }
    }

    /**
     * A list of access entries plus the AccessMode. Nothing here checks that the mode agrees with
     * the classes of the entries in the list.
     */
    @NullSafeNullable
    public static final class ContentAccess {

        public final List<StreamAccess> accessList;
        public final AccessMode accessMode;

        public ContentAccess(List<StreamAccess> accessList, AccessMode accessMode) {
            this.accessList = accessList;
            this.accessMode = accessMode;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ContentAccess that = (ContentAccess) o;

            if (!accessList.equals(that.accessList)) return false;
            // Enum constants are singletons, so == is the correct comparison for accessMode and
            // also tolerates a null mode on either side.
            return accessMode == that.accessMode;

        }

        @Override
        public int hashCode() {
            int result = accessList.hashCode();
            // Enum.hashCode is Object's identity hash, so this value, and the hash of any format
            // that contains it, can differ between JVM runs even though equals stays consistent;
            // it should not be persisted or compared across processes.
            result = 31 * result + accessMode.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ContentAccess{" +
                    "accessList=" + accessList +
                    ", accessMode=" + accessMode +
                    '}';
        }
    }

    /**
     * Marker for access entries; the three implementations below each carry different fields, so
     * code reading an entry has to test its concrete class.
     */
    interface StreamAccess {
    }

    /**
     * Access entry holding a parameter and a url; nothing here defines how the two are combined.
     */
    @NullSafeNullable
    public static final class StreamAccessAppend implements StreamAccess {

        public final String parameter;
        public final String url;

        public StreamAccessAppend(String parameter, String url) {
            this.parameter = parameter;
            this.url = url;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StreamAccessAppend that = (StreamAccessAppend) o;

            if (!parameter.equals(that.parameter)) return false;
            return url.equals(that.url);

        }

        @Override
        public int hashCode() {
            int result = parameter.hashCode();
            result = 31 * result + url.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "StreamAccessAppend{" +
                    "parameter='" + parameter + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Access entry naming a provider and a url; equal only to another StreamAccessDirect with both
     * strings equal.
     */
    @NullSafeNullable
    public static final class StreamAccessDirect implements StreamAccess {

        public final String provider;
        public final String url;

        public StreamAccessDirect(String provider, String url) {
            this.provider = provider;
            this.url = url;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StreamAccessDirect that = (StreamAccessDirect) o;

            if (!provider.equals(that.provider)) return false;
            return url.equals(that.url);

        }

        @Override
        public int hashCode() {
            int result = provider.hashCode();
            result = 31 * result + url.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "StreamAccessDirect{" +
                    "provider='" + provider + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Access entry with a single path string.
     */
    @NullSafeNullable
    public static final class StreamAccessInsert implements StreamAccess {

        public final String path;

        public StreamAccessInsert(String path) {
            this.path = path;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StreamAccessInsert that = (StreamAccessInsert) o;

            return path.equals(that.path);

        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return "StreamAccessInsert{" +
                    "path='" + path + '\'' +
                    '}';
        }
    }

    /**
     * Three constants named after the three StreamAccess classes above; ContentAccess stores one
     * of them beside its access list.
     */
    enum AccessMode {

        APPEND,
        DIRECT,
        INSERT

    }

    /**
     * Count payload with the same shape as ViewersModule; AllViewersModule(5L) never equals
     * ViewersModule(5L) because the getClass check separates the two classes.
     */
    @NullSafeNullable
    public static final class AllViewersModule implements ModuleInfo {

        public final Long count;

        public AllViewersModule(Long count) {
            this.count = count;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AllViewersModule that = (AllViewersModule) o;

            return count.equals(that.count);

        }

        @Override
        public int hashCode() {
            return count.hashCode();
        }

        @Override
        public String toString() {
            return "AllViewersModule{" +
                    "count=" + count +
                    '}';
        }
    }

    /**
     * Count payload held as a boxed Long, so a null count is accepted by the constructor but makes
     * equals and hashCode throw a NullPointerException.
     */
    @NullSafeNullable
    public static final class ViewersModule implements ModuleInfo {

        public final Long count;

        public ViewersModule(Long count) {
            this.count = count;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ViewersModule that = (ViewersModule) o;

            return count.equals(that.count);

        }

        @Override
        public int hashCode() {
            return count.hashCode();
        }

        @Override
        public String toString() {
            return "ViewersModule{" +
                    "count=" + count +
                    '}';
        }

    }

    /**
     * Payload holding an ordered list of logos; List.equals makes two modules unequal when the
     * same logos appear in a different order.
     */
    @NullSafeNullable
    public static final class LogoModule implements ModuleInfo {

        public final List<Logo> logos;

        public LogoModule(List<Logo> logos) {
            this.logos = logos;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LogoModule that = (LogoModule) o;

            return logos.equals(that.logos);

        }

        @Override
        public int hashCode() {
            return logos.hashCode();
        }

        @Override
        public String toString() {
            return "LogoModule{" +
                    "logos=" + logos +
                    '}';
        }

    }

    /**
     * Logo placement: align and margin are plain fields; mobile, url and clickUrl are Optional,
     * and an absent url marks a logo for which isVelbedexLogo returns true.
     */
    @NullSafeOptional
    public static final class Logo {

        public final Align align;

        public final Integer margin;

        public final Optional<Boolean> mobile;

        public final Optional<URI> url;

        public final Optional<URI> clickUrl;

        /**
         * Each pos equals row * 3 + column for the cell its name describes, from 0 at the top left
         * to 8 at the bottom right; 4, the middle cell, has no constant.
         */
        public static enum Align {

            TOP_LEFT(0),
            TOP_MIDDLE(1),
            TOP_RIGHT(2),
            MIDDLE_LEFT(3),
            MIDDLE_RIGHT(5),
            BOTTOM_LEFT(6),
            BOTTOM_MIDDLE(7),
            BOTTOM_RIGHT(8);

            public final int pos;

            Align(int pos) {
                this.pos = pos;
            }

            /**
             * Linear scan over values() in declaration order. Since every pos is distinct, the
             * first match is the only match: 5 gives MIDDLE_RIGHT, while 4, 9 or -1 give absent.
             */
            public static Optional<Align> valueForPosition(int pos) {
                for (Align align : values()) {
                    if (align.pos == pos) {
                        return Optional.of(align);
                    }
                }
                return Optional.absent();
            }

        }

        /**
         * Leaves url and clickUrl absent, so isVelbedexLogo is true for the result.
         */
        public Logo(Align align, Integer margin, Optional<Boolean> mobile) {
            this(align, margin, mobile, Optional.<URI>absent(), Optional.<URI>absent());
        }

        public Logo(Align align,
                    Integer margin,
                    Optional<Boolean> mobile,
                    Optional<URI> url,
                    Optional<URI> clickUrl) {
            this.align = align;
            this.margin = margin;
            this.mobile = mobile;
            this.url = url;
            this.clickUrl = clickUrl;
        }

        /**
         * Depends only on url: a logo with a clickUrl but no url still returns true, and any
         * present url returns false whatever the other fields hold.
         */
        public boolean isVelbedexLogo() {
            return !url.isPresent();
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            Logo logo = (Logo) obj;

            // align is an enum compared with ==, which also tolerates null here; the remaining
            // four fields must be non-null on this side because equals is called on them.
            if (align != logo.align) return false;
            if (!clickUrl.equals(logo.clickUrl)) return false;
            if (!margin.equals(logo.margin)) return false;
            if (!mobile.equals(logo.mobile)) return false;
            if (!url.equals(logo.url)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = align.hashCode();
            result = 31 * result + margin.hashCode();
            result = 31 * result + mobile.hashCode();
            result = 31 * result + url.hashCode();
            result = 31 * result + clickUrl.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Logo{" +
                    "align=" + align +
                    ", margin=" + margin +
                    ", mobile=" + mobile +
                    ", url=" + url +
                    ", clickUrl=" + clickUrl +
                    '}';
        }
    }

    /**
     * ModuleInfo wrapper around a single Meta value; equality and hash delegate to it.
     */
    @NullSafeNullable
    public static final class MetaModule implements ModuleInfo {

        public final Meta meta;

        public MetaModule(Meta meta) {
            this.meta = meta;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MetaModule that = (MetaModule) o;

            if (!meta.equals(that.meta)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return meta.hashCode();
        }

        @Override
        public String toString() {
            return "MetaModule{" +
                    "meta=" + meta +
                    '}';
        }

    }

    /**
     * Stream metadata in which all fourteen fields are Optional, so a Meta can carry any subset of
     * them; equals compares all fourteen and hashCode folds them in declaration order.
     */
    @NullSafeOptional
    public static final class Meta {

        public final Optional<Long> streamId;
        public final Optional<String> title;
        public final Optional<String> tagline;
        public final Optional<String> url;
        public final Optional<String> userName;
        public final Optional<Integer> mainCategoryId;
        public final Optional<String> mainCategoryName;
        public final Optional<Integer> subCategoryId;
        public final Optional<String> subCategoryName;
        public final Optional<String> pageUrl;
        public final Optional<String> countryCode;
        public final Optional<Boolean> adFree;
        public final Optional<RecordedInfo> recordedInfo;
        public final Optional<Long> wentOnlineInUnixTs;

        /**
         * Recording details: two DateTime values, two Long timestamps, a Joda Duration and a file
         * size. All six fields are plain rather than Optional, and equals and hashCode call
         * methods on each, so each must be non-null for them to work. The constructor does not
         * check that the DateTime values agree with the Long timestamps.
         */
        @NullSafeOptional
        public static final class RecordedInfo {

            public final DateTime date;
            public final DateTime originalDate;
            public final Long dateUtcTs;
            public final Long originalDateUtcTs;
            public final Duration videoLength;
            public final Long fileSize;

            public RecordedInfo(DateTime date, DateTime originalDate, Long dateUtcTs, Long originalDateUtcTs,
                                Duration videoLength, Long fileSize) {
                this.date = date;
                this.originalDate = originalDate;
                this.dateUtcTs = dateUtcTs;
                this.originalDateUtcTs = originalDateUtcTs;
                this.videoLength = videoLength;
                this.fileSize = fileSize;
            }

            @Override
            public boolean equals(@Nullable Object that) {
                if (this == that) return true;
                if (that == null || getClass() != that.getClass()) return false;

                RecordedInfo that1 = (RecordedInfo) that;

                // Returns at the first differing field; the fields are compared in declaration
                // order, starting with the date values.
                if (!date.equals(that1.date)) return false;
                if (!originalDate.equals(that1.originalDate)) return false;
                if (!dateUtcTs.equals(that1.dateUtcTs)) return false;
                if (!originalDateUtcTs.equals(that1.originalDateUtcTs)) return false;
                if (!videoLength.equals(that1.videoLength)) return false;
                return fileSize.equals(that1.fileSize);

            }

            @Override
            public int hashCode() {
                int result = date.hashCode();
                result = 31 * result + originalDate.hashCode();
                result = 31 * result + dateUtcTs.hashCode();
                result = 31 * result + originalDateUtcTs.hashCode();
                result = 31 * result + videoLength.hashCode();
                result = 31 * result + fileSize.hashCode();
                return result;
            }

            @Override
            public String toString() {
                return "RecordedInfo{" +
                        "date=" + date +
                        ", originalDate=" + originalDate +
                        ", dateUtcTs=" + dateUtcTs +
                        ", originalDateUtcTs=" + originalDateUtcTs +
                        ", videoLength=" + videoLength +
                        ", fileSize=" + fileSize +
                        '}';
            }
        }

        public Meta(Optional<Long> streamId, Optional<String> title, Optional<String> tagline, Optional<String> url,
                    Optional<String> userName, Optional<Integer> mainCategoryId, Optional<String> mainCategoryName,
                    Optional<Integer> subCategoryId, Optional<String> subCategoryName, Optional<String> pageUrl,
                    Optional<String> countryCode, Optional<Boolean> adFree, Optional<RecordedInfo> recordedInfo,
                    Optional<Long> wentOnlineInUnixTs) {
            this.streamId = streamId;
            this.title = title;
            this.tagline = tagline;
            this.url = url;
            this.userName = userName;
            this.mainCategoryId = mainCategoryId;
            this.mainCategoryName = mainCategoryName;
            this.subCategoryId = subCategoryId;
            this.subCategoryName = subCategoryName;
            this.pageUrl = pageUrl;
            this.countryCode = countryCode;
            this.adFree = adFree;
            this.recordedInfo = recordedInfo;
            this.wentOnlineInUnixTs = wentOnlineInUnixTs;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            Meta meta = (Meta) that;

            // Compares the fourteen Optional fields in alphabetical order rather than declaration
            // order; because every field is checked, the order changes only which mismatch is
            // found first.
            if (!adFree.equals(meta.adFree)) return false;
            if (!countryCode.equals(meta.countryCode)) return false;
            if (!mainCategoryId.equals(meta.mainCategoryId)) return false;
            if (!mainCategoryName.equals(meta.mainCategoryName)) return false;
            if (!pageUrl.equals(meta.pageUrl)) return false;
            if (!recordedInfo.equals(meta.recordedInfo)) return false;
            if (!streamId.equals(meta.streamId)) return false;
            if (!subCategoryId.equals(meta.subCategoryId)) return false;
            if (!subCategoryName.equals(meta.subCategoryName)) return false;
            if (!tagline.equals(meta.tagline)) return false;
            if (!title.equals(meta.title)) return false;
            if (!url.equals(meta.url)) return false;
            if (!userName.equals(meta.userName)) return false;
            if (!wentOnlineInUnixTs.equals(meta.wentOnlineInUnixTs)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = streamId.hashCode();
            result = 31 * result + title.hashCode();
            result = 31 * result + tagline.hashCode();
            result = 31 * result + url.hashCode();
            result = 31 * result + userName.hashCode();
            result = 31 * result + mainCategoryId.hashCode();
            result = 31 * result + mainCategoryName.hashCode();
            result = 31 * result + subCategoryId.hashCode();
            result = 31 * result + subCategoryName.hashCode();
            result = 31 * result + pageUrl.hashCode();
            result = 31 * result + countryCode.hashCode();
            result = 31 * result + adFree.hashCode();
            result = 31 * result + recordedInfo.hashCode();
            result = 31 * result + wentOnlineInUnixTs.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Meta{" +
                    "streamId=" + streamId +
                    ", title=" + title +
                    ", tagline=" + tagline +
                    ", url=" + url +
                    ", userName=" + userName +
                    ", mainCategoryId=" + mainCategoryId +
                    ", mainCategoryName=" + mainCategoryName +
                    ", subCategoryId=" + subCategoryId +
                    ", subCategoryName=" + subCategoryName +
                    ", pageUrl=" + pageUrl +
                    ", countryCode=" + countryCode +
                    ", adFree=" + adFree +
                    ", recordedInfo=" + recordedInfo +
                    ", wentOnlineInUnixTs=" + wentOnlineInUnixTs +
                    '}';
        }
    }

    /**
     * Payload holding the broadcast start as a boxed Long; equal only to another instance with the
     * same value.
     */
    @NullSafeNullable
    public static final class BroadcastStartTimeModule implements ModuleInfo {

        public final Long broadcastStartedAtUnixTs;

        public BroadcastStartTimeModule(Long broadcastStartedAtUnixTs) {
            this.broadcastStartedAtUnixTs = broadcastStartedAtUnixTs;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;

            BroadcastStartTimeModule that1 = (BroadcastStartTimeModule) that;

            return broadcastStartedAtUnixTs.equals(that1.broadcastStartedAtUnixTs);

        }

        @Override
        public int hashCode() {
            return broadcastStartedAtUnixTs.hashCode();
        }

        @Override
        public String toString() {
            return "BroadcastStartTimeModule{" +
                    "broadcastStartedAtUnixTs=" + broadcastStartedAtUnixTs +
                    '}';
        }
    }

    /**
     * Both a ModuleInfo payload and a RejectModule, so one AgeLock value can be carried in a
     * ModuleInfoUpdate and handed out as the rejection through getReject.
     */
    @NullSafeNullable
    public static final class AgeLockModule implements ModuleInfo, RejectModule<AgeLock> {

        public final AgeLock ageLock;

        public AgeLockModule(AgeLock ageLock) {
            this.ageLock = ageLock;
        }

        @Override
        public AgeLock getReject() {
            return ageLock;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AgeLockModule that = (AgeLockModule) o;

            return ageLock.equals(that.ageLock);

        }

        @Override
        public int hashCode() {
            return ageLock.hashCode();
        }

        @Override
        public String toString() {
            return "AgeLockModule{" +
                    "ageLock=" + ageLock +
                    '}';
        }
    }

    /**
     * Age restriction expressed in one of two ways, either a latest allowed birth date or a
     * minimum age in whole years. validate needs exactly one of the two to be set.
     */
    @NullSafeOptional
    public static final class AgeLock implements Reject {

        private final Optional<LocalDate> maximumBirthDate;
        private final Optional<Years> minimumAge;

        /**
         * Sets only the birth-date limit, which satisfies the exactly-one rule that checkState
         * enforces.
         */
        public AgeLock(LocalDate maximumBirthDate) {
            this(Optional.of(maximumBirthDate), Optional.<Years>absent());
        }

        /**
         * Sets only the minimum-age limit, leaving maximumBirthDate absent.
         */
        public AgeLock(Years minimumAge) {
            this(Optional.<LocalDate>absent(), Optional.of(minimumAge));
        }

        /**
         * Stores both Optionals as given. Passing both present or both absent is accepted here,
         * and the problem surfaces only when validate calls checkState.
         */
        public AgeLock(Optional<LocalDate> maximumBirthDate, Optional<Years> minimumAge) {
            this.maximumBirthDate = maximumBirthDate;
            this.minimumAge = minimumAge;
        }

        /**
         * Runs checkState before either branch. The else branch reads minimumAge.get(), so it
         * relies on that check having confirmed that minimumAge is present whenever
         * maximumBirthDate is absent.
         */
        public boolean validate(LocalDate birthDate, LocalDate currentDate) {
            checkState();
            if (maximumBirthDate.isPresent()) {
                // Inclusive bound: a birth date equal to maximumBirthDate passes and one a day
                // later fails. currentDate is not used in this branch.
                return !birthDate.isAfter(maximumBirthDate.get());
            } else {
                // The birth date must fall strictly before currentDate, so a birth date equal to
                // currentDate fails even with a minimum age of zero. Years.yearsBetween counts
                // complete years: with a minimum of 18, someone whose eighteenth birthday is
                // currentDate gets 18 and passes, while on the day before they get 17 and fail.
                return birthDate.isBefore(currentDate)
                        && !Years.yearsBetween(birthDate, currentDate).isLessThan(minimumAge.get());
            }
        }

        // Exactly one of the two limits must be set.
        private void checkState() {
            // XOR is true only when exactly one Optional is present; the lock itself is passed as
            // the check's message argument, so its toString describes the failing state.
            Preconditions.checkState(maximumBirthDate.isPresent() ^ minimumAge.isPresent(), this);
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AgeLock ageLock = (AgeLock) o;

            // Compares both Optionals, so locks built from the one-argument constructors are equal
            // only when they use the same kind of limit with the same value.
            return maximumBirthDate.equals(ageLock.maximumBirthDate) && minimumAge.equals(ageLock.minimumAge);

        }

        @Override
        public int hashCode() {
            int result = maximumBirthDate.hashCode();
            result = 31 * result + minimumAge.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "AgeLock{" +
                    "maximumBirthDate=" + maximumBirthDate +
                    ", minimumAge=" + minimumAge +
                    '}';
        }
    }


    /**
     * ModuleInfo wrapper around a Chat; its single field is a plain Chat, not an Optional, and
     * equals and hashCode call methods on it.
     */
    @NullSafeOptional
    public static final class ChatModule implements ModuleInfo {

        public final Chat chat;

        public ChatModule(Chat chat) {
            this.chat = chat;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            ChatModule other = (ChatModule) obj;

            return chat.equals(other.chat);

        }

        @Override
        public int hashCode() {
            return chat.hashCode();
        }

        @Override
        public String toString() {
            return "ChatModule{" +
                    "chat=" + chat +
                    '}';
        }
    }

    /**
     * Chat configuration in which the two enabled flags and their settings are separate Optionals;
     * nothing here requires the settings to be present when a flag is true.
     */
    @NullSafeOptional
    public static final class Chat {

        public final Optional<Boolean> chatEnabled;
        public final Optional<ChatSettings> chatSettings;
        public final Optional<Boolean> socialStreamEnabled;
        public final Optional<SocialStreamSettings> socialStreamSettings;

        public Chat(Optional<Boolean> chatEnabled,
                    Optional<ChatSettings> chatSettings,
                    Optional<Boolean> socialStreamEnabled,
                    Optional<SocialStreamSettings> socialStreamSettings) {
            this.chatEnabled = chatEnabled;
            this.chatSettings = chatSettings;
            this.socialStreamEnabled = socialStreamEnabled;
            this.socialStreamSettings = socialStreamSettings;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            Chat other = (Chat) obj;

            // Compares all four Optional fields in declaration order, returning at the first
            // mismatch.
            if (!chatEnabled.equals(other.chatEnabled)) return false;
            if (!chatSettings.equals(other.chatSettings)) return false;
            if (!socialStreamEnabled.equals(other.socialStreamEnabled)) return false;
            return socialStreamSettings.equals(other.socialStreamSettings);

        }

        @Override
        public int hashCode() {
            int result = chatEnabled.hashCode();
            result = 31 * result + chatSettings.hashCode();
            result = 31 * result + socialStreamEnabled.hashCode();
            result = 31 * result + socialStreamSettings.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Chat{" +
                    "chatEnabled=" + chatEnabled +
                    ", chatSettings=" + chatSettings +
                    ", socialStreamEnabled=" + socialStreamEnabled +
                    ", socialStreamSettings=" + socialStreamSettings +
                    '}';
        }
    }

    /**
     * Optional server and room name; either may be absent on its own, and equals compares both.
     */
    @NullSafeOptional
    public static final class ChatSettings {

        public final Optional<String> server;
        public final Optional<String> roomName;

        public ChatSettings(Optional<String> server, Optional<String> roomName) {
            this.server = server;
            this.roomName = roomName;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            ChatSettings other = (ChatSettings) obj;

            if (!server.equals(other.server)) return false;
            return roomName.equals(other.roomName);

        }

        @Override
        public int hashCode() {
            int result = server.hashCode();
            result = 31 * result + roomName.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ChatSettings{" +
                    "server=" + server +
                    ", roomName=" + roomName +
                    '}';
        }
    }

    /**
     * Optional prefix and suffix strings; nothing here defines what text they are added to.
     */
    @NullSafeOptional
    public static final class SocialStreamSettings {

        public final Optional<String> prefix;
        public final Optional<String> suffix;

        public SocialStreamSettings(Optional<String> prefix, Optional<String> suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            SocialStreamSettings other = (SocialStreamSettings) obj;

            if (!prefix.equals(other.prefix)) return false;
            return suffix.equals(other.suffix);

        }

        @Override
        public int hashCode() {
            int result = prefix.hashCode();
            result = 31 * result + suffix.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SocialStreamSettings{" +
                    "prefix=" + prefix +
                    ", suffix=" + suffix +
                    '}';
        }
    }

}
