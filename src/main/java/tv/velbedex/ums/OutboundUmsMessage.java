/*
 * Defines, as immutable value types nested in one interface, the messages this client sends
 * outward, each holding its data in public final fields. Connect is assembled from a
 * ContentDescriptor and a UmsConfig: it maps the content type to an application name and copies
 * device, build and credential details. Pong is also an outbound subscribe message and has its own
 * command name. Stats wraps a StatObject tree, made of an optional Benchmark with a list of
 * BandwidthReport entries and an optional Common that may hold a ResolutionReport. Every type
 * gives field-by-field equals, a matching hashCode and a toString that lists its fields.
 */
package tv.velbedex.ums;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import quince.Joiner;
import quince.MoreObjects;
import quince.Preconditions;
import quince.Strings;
import quince.UnmodifiableMap;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ums.subscribe.OutboundSubscribeMessage;

public interface OutboundUmsMessage {

	@SuppressWarnings("PMD.ArrayNaming")
	final class Connect implements OutboundUmsMessage {

		/**
		 * Maps each supported content type to the application name sent in Connect; for a type not
		 * listed here get returns null, and the private constructor passes that null to
		 * checkNotNull.
		 */
		private static final Map<ContentType, String> applications = UnmodifiableMap.<ContentType, String>builder()
				.put(ContentType.LIVE, "channel")
				.put(ContentType.RECORDED, "recorded")
				.build();
		static final String TYPE_VIEWER = "viewer";
		static final String TYPE_MULTICAST_PROXY = "multicastProxy";

		public final String application;
		public final String media;
		public final int appId;
		public final int appVersion;
		public final String type;
		public final String buildNumber;
		public final String buildTime;
		@Nullable
		public final String rpin;
		@Nullable
		public final String rsid;
		@Nullable
		public final String appFlavor;
		/**
		 * Fixed at 1 for every instance, yet still compared in equals and mixed into hashCode.
		 */
		public final int brandId = 1;
		public final boolean reconnecting;
		@Nullable
		public final String session;
		@Nullable
		public final String userId;
		@Nullable
		public final String password;
		@Nullable
		public final String hash;
		@Nullable
		public final String phoneType;
		@Nullable
		public final String deviceType;
		@Nullable
		public final String deviceOS;
		@Nullable
		public final String apiKey;
		@Nullable
		public final Double apiKeyVersion;
		@Nullable
		public final String applicationBundle;
		@Nullable
		public final String referrer;
		@Nullable
		public final String multicastKey;
		
		/**
		 * Builds a Connect with no session or credentials and with reconnecting set to false.
		 */
		public Connect(final ContentDescriptor contentDescriptor, UmsConfig umsConfig) {
			this(contentDescriptor, umsConfig, null, null, null, null, false);
		}

		public Connect(final ContentDescriptor contentDescriptor, UmsConfig umsConfig,
				@Nullable String session, @Nullable String userId, @Nullable String password, @Nullable String hash,
				boolean reconnected) {
			// Media is the content id written in decimal, so id 42 becomes "42".
			this(applications.get(contentDescriptor.contentType), Long.toString(contentDescriptor.contentId), umsConfig,
					session, userId, password, hash, reconnected);
		}


		/**
		 * Every public constructor ends here. Only application and media are checked; every other
		 * value is read from the arguments or from umsConfig at this moment, so later changes to
		 * umsConfig fields are not seen.
		 */
		private Connect(final String application, final String media, UmsConfig umsConfig,
				@Nullable String session, @Nullable String userId, @Nullable String password, @Nullable String hash,
				boolean reconnected) {
			this.application = Preconditions.checkNotNull(application);
			this.media = Preconditions.checkNotNull(media);
			this.appId = umsConfig.appId;
			this.appVersion = umsConfig.appVersion;
			this.session = session;
			this.rpin = umsConfig.rpin;
			this.rsid = umsConfig.rsid;
			this.userId = userId;
			this.password = password;
			this.hash = hash;
			// A null type in the config falls back to TYPE_VIEWER.
			this.type = MoreObjects.firstNonNull(umsConfig.type, TYPE_VIEWER);
			// Joins manufacturer, model and version with single spaces and drops null parts, so
			// ("maker", null, "9") gives "maker 9"; when all three are null the join is empty and
			// emptyToNull turns it into null.
			this.phoneType = Strings.emptyToNull(Joiner.on(" ").skipNulls().join(umsConfig.deviceManufacturer, umsConfig.deviceModel, umsConfig.deviceVersion));
			this.buildNumber = umsConfig.buildNumber;
			this.buildTime = umsConfig.buildTime;
			// appFlavor is always "default", whatever the config holds.
			this.appFlavor = "default";
			this.deviceType = umsConfig.deviceType;
			this.deviceOS = umsConfig.deviceOS;
			this.apiKey = umsConfig.apiKey;
			this.apiKeyVersion = umsConfig.apiKeyVersion;
			this.applicationBundle = umsConfig.applicationBundle;
			this.referrer = umsConfig.applicationBundle;
			this.reconnecting = reconnected;
			this.multicastKey = umsConfig.multicastKey;
		}

		/**
		 * Compares the primitives first, then the string fields read without a null check, then
		 * each nullable field with a null-aware check. Any field added to Connect must be added
		 * here, in hashCode and in toString.
		 */
		@SuppressWarnings("PMD.NPathComplexity")
		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Connect that = (Connect) o;

			if (appId != that.appId) return false;
			if (appVersion != that.appVersion) return false;
			if (brandId != that.brandId) return false;
			if (reconnecting != that.reconnecting) return false;
			if (!application.equals(that.application)) return false;
			if (!media.equals(that.media)) return false;
			if (!type.equals(that.type)) return false;
			if (!buildNumber.equals(that.buildNumber)) return false;
			if (!buildTime.equals(that.buildTime)) return false;
			if (rpin != null ? !rpin.equals(that.rpin) : that.rpin != null) return false;
			if (rsid != null ? !rsid.equals(that.rsid) : that.rsid != null) return false;
			if (appFlavor != null ? !appFlavor.equals(that.appFlavor) : that.appFlavor != null) return false;
			if (session != null ? !session.equals(that.session) : that.session != null) return false;
			if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
			if (password != null ? !password.equals(that.password) : that.password != null) return false;
			if (hash != null ? !hash.equals(that.hash) : that.hash != null) return false;
			if (phoneType != null ? !phoneType.equals(that.phoneType) : that.phoneType != null) return false;
			if (deviceType != null ? !deviceType.equals(that.deviceType) : that.deviceType != null) return false;
			if (deviceOS != null ? !deviceOS.equals(that.deviceOS) : that.deviceOS != null) return false;
			if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
			if (apiKeyVersion != null ? !apiKeyVersion.equals(that.apiKeyVersion) : that.apiKeyVersion != null) return false;
			if (applicationBundle != null ? !applicationBundle.equals(that.applicationBundle) : that.applicationBundle != null) return false;
			if (referrer != null ? !referrer.equals(that.referrer) : that.referrer != null) return false;
			return multicastKey != null ? multicastKey.equals(that.multicastKey) : that.multicastKey == null;

		}

		@Override
		public int hashCode() {
			// Uses the usual 31-multiplier hash over the same fields that equals compares, with
			// null fields adding 0; keep the two in step so that equal objects hash alike.
			int result = application.hashCode();
			result = 31 * result + media.hashCode();
			result = 31 * result + appId;
			result = 31 * result + appVersion;
			result = 31 * result + type.hashCode();
			result = 31 * result + buildNumber.hashCode();
			result = 31 * result + buildTime.hashCode();
			result = 31 * result + (rpin != null ? rpin.hashCode() : 0);
			result = 31 * result + (rsid != null ? rsid.hashCode() : 0);
			result = 31 * result + (appFlavor != null ? appFlavor.hashCode() : 0);
			result = 31 * result + brandId;
			result = 31 * result + (reconnecting ? 1 : 0);
			result = 31 * result + (session != null ? session.hashCode() : 0);
			result = 31 * result + (userId != null ? userId.hashCode() : 0);
			result = 31 * result + (password != null ? password.hashCode() : 0);
			result = 31 * result + (hash != null ? hash.hashCode() : 0);
			result = 31 * result + (phoneType != null ? phoneType.hashCode() : 0);
			result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
			result = 31 * result + (deviceOS != null ? deviceOS.hashCode() : 0);
			result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
			result = 31 * result + (apiKeyVersion != null ? apiKeyVersion.hashCode() : 0);
			result = 31 * result + (applicationBundle != null ? applicationBundle.hashCode() : 0);
			result = 31 * result + (referrer != null ? referrer.hashCode() : 0);
			result = 31 * result + (multicastKey != null ? multicastKey.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			// Lists every field, and null ones print as 'null'.
			return "Connect{" +
					"application='" + application + '\'' +
					", media='" + media + '\'' +
					", appId=" + appId +
					", appVersion=" + appVersion +
					", type='" + type + '\'' +
					", buildNumber='" + buildNumber + '\'' +
					", buildTime='" + buildTime + '\'' +
					", rpin='" + rpin + '\'' +
					", rsid='" + rsid + '\'' +
					", appFlavor='" + appFlavor + '\'' +
					", brandId=" + brandId +
					", reconnecting=" + reconnecting +
					", session='" + session + '\'' +
					", userId='" + userId + '\'' +
					", password='" + password + '\'' +
					", hash='" + hash + '\'' +
					", phoneType='" + phoneType + '\'' +
					", deviceType='" + deviceType + '\'' +
					", deviceOS='" + deviceOS + '\'' +
					", apiKey='" + apiKey + '\'' +
					", apiKeyVersion=" + apiKeyVersion +
					", applicationBundle='" + applicationBundle + '\'' +
					", referrer='" + referrer + '\'' +
					", multicastKey='" + multicastKey + '\'' +
					'}';
		}

	}

	/**
	 * Pong is the only type here that is also an OutboundSubscribeMessage, so it can be used
	 * wherever either interface is expected.
	 */
	final class Pong implements OutboundUmsMessage, OutboundSubscribeMessage {

		public final long timestamp;

		public Pong(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Pong pong = (Pong) o;

			return timestamp == pong.timestamp;

		}

		@Override
		public int hashCode() {
			// Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, the same
			// scheme Long.hashCode uses; 1L << 32 hashes to 1.
			return (int) (timestamp ^ (timestamp >>> 32));
		}

		@Override
		public String toString() {
			return "Pong{" +
					"timestamp=" + timestamp +
					'}';
		}

		/**
		 * Declared by OutboundSubscribeMessage, since OutboundUmsMessage declares no methods; it
		 * gives the fixed name "pong".
		 */
		@Override
		public String commandName() {
			return "pong";
		}

	}

	final class Playing implements OutboundUmsMessage {

		public final boolean playing;

		public Playing(boolean playing) {
			this.playing = playing;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Playing playing1 = (Playing) o;

			return playing == playing1.playing;

		}

		@Override
		public int hashCode() {
			// Hashes true to 1 and false to 0, so the two states never collide.
			return playing ? 1 : 0;
		}

		@Override
		public String toString() {
			return "Playing{" +
					"playing=" + playing +
					'}';
		}

	}

	/**
	 * Both positions are stored as given, with no check on their order or sign.
	 */
	final class Seek implements OutboundUmsMessage {

		public final long fromSeconds;
		public final long toSeconds;

		public Seek(long fromSeconds, long toSeconds) {
			this.fromSeconds = fromSeconds;
			this.toSeconds = toSeconds;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Seek seek = (Seek) o;

			if (fromSeconds != seek.fromSeconds) return false;
			return toSeconds == seek.toSeconds;

		}

		@Override
		public int hashCode() {
			// Each long is folded to 32 bits as in Pong and the results are combined with 31, so
			// Seek(0, 5) hashes to 5 and Seek(1, 0) hashes to 31.
			int result = (int) (fromSeconds ^ (fromSeconds >>> 32));
			result = 31 * result + (int) (toSeconds ^ (toSeconds >>> 32));
			return result;
		}

		@Override
		public String toString() {
			return "Seek{" +
					"fromSeconds=" + fromSeconds +
					", toSeconds=" + toSeconds +
					'}';
		}

	}

	/**
	 * equals and hashCode call straight into statObject, so it is expected to be non-null.
	 */
	final class Stats implements OutboundUmsMessage {

		public final StatObject statObject;

		public Stats(StatObject statObject) {
			this.statObject = statObject;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Stats stats = (Stats) o;

			return statObject.equals(stats.statObject);

		}

		@Override
		public int hashCode() {
			return statObject.hashCode();
		}

		@Override
		public String toString() {
			return "Stats{" +
					"statObject=" + statObject +
					'}';
		}

	}

	/**
	 * Either section may be null, so a report can carry a benchmark, common data, both or neither.
	 */
	final class StatObject {

		@Nullable
		public final Benchmark benchmark;
		@Nullable
		public final Common common;

		public StatObject(@Nullable Benchmark benchmark, @Nullable Common common) {
			this.benchmark = benchmark;
			this.common = common;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			StatObject that = (StatObject) o;

			// The comparison is null-aware: two StatObjects with both parts null are equal and
			// both hash to 0.
			if (benchmark != null ? !benchmark.equals(that.benchmark) : that.benchmark != null) return false;
			return common != null ? common.equals(that.common) : that.common == null;

		}

		@Override
		public int hashCode() {
			int result = benchmark != null ? benchmark.hashCode() : 0;
			result = 31 * result + (common != null ? common.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "StatObject{" +
					"benchmark=" + benchmark +
					", common=" + common +
					'}';
		}

	}

	/**
	 * Keeps the given list reference. Equality uses List.equals, so the same reports in a
	 * different order are not equal.
	 */
	final class Benchmark {

		public final List<BandwidthReport> bwrpt;

		public Benchmark(List<BandwidthReport> bwrpt) {
			this.bwrpt = bwrpt;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Benchmark benchmark = (Benchmark) o;

			return bwrpt.equals(benchmark.bwrpt);

		}

		@Override
		public int hashCode() {
			return bwrpt.hashCode();
		}

		@Override
		public String toString() {
			return "Benchmark{" +
					"bwrpt=" + bwrpt +
					'}';
		}

	}

	/**
	 * One bandwidth sample with its size, time, url and ecdn flag, all stored unchanged; no units
	 * are fixed here.
	 */
	final class BandwidthReport {

		public final long size;
		public final long time;
		public final String url;
		public final boolean ecdn;

		public BandwidthReport(long size, long time, String url, boolean ecdn) {
			this.size = size;
			this.time = time;
			this.url = url;
			this.ecdn = ecdn;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			BandwidthReport that = (BandwidthReport) o;

			if (size != that.size) return false;
			if (time != that.time) return false;
			if (ecdn != that.ecdn) return false;
			// url is compared and hashed without a null check, so it is expected to be non-null.
			return url.equals(that.url);

		}

		@Override
		public int hashCode() {
			// Follows the same pattern: the longs are folded to 32 bits, then url is added, then
			// ecdn as 1 or 0.
			int result = (int) (size ^ (size >>> 32));
			result = 31 * result + (int) (time ^ (time >>> 32));
			result = 31 * result + url.hashCode();
			result = 31 * result + (ecdn ? 1 : 0);
			return result;
		}

		@Override
		public String toString() {
			return "BandwidthReport{" +
					"size=" + size +
					", time=" + time +
					", url='" + url + '\'' +
					", ecdn=" + ecdn +
					'}';
		}

	}

	/**
	 * Every field is nullable. bufempty is a Boolean, so in equals a null value stays distinct
	 * from false.
	 */
	final class Common {

		@Nullable
		public final String strUrl;
		@Nullable
		public final Boolean bufempty;
		@Nullable
		public final ResolutionReport resolutionReport;

		public Common(@Nullable String strUrl, @Nullable Boolean bufempty, @Nullable ResolutionReport resolutionReport) {
			this.strUrl = strUrl;
			this.bufempty = bufempty;
			this.resolutionReport = resolutionReport;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Common common = (Common) o;

			if (strUrl != null ? !strUrl.equals(common.strUrl) : common.strUrl != null) return false;
			if (bufempty != null ? !bufempty.equals(common.bufempty) : common.bufempty != null) return false;
			return resolutionReport != null ? resolutionReport.equals(common.resolutionReport) : common.resolutionReport == null;

		}

		@Override
		public int hashCode() {
			int result = strUrl != null ? strUrl.hashCode() : 0;
			result = 31 * result + (bufempty != null ? bufempty.hashCode() : 0);
			result = 31 * result + (resolutionReport != null ? resolutionReport.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "Common{" +
					"strUrl='" + strUrl + '\'' +
					", bufempty=" + bufempty +
					", resolutionReport=" + resolutionReport +
					'}';
		}

	}

	/**
	 * Width and height are plain ints with no range check.
	 */
	final class ResolutionReport {

		public final int width;
		public final int height;

		public ResolutionReport(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ResolutionReport that = (ResolutionReport) o;

			if (width != that.width) return false;
			return height == that.height;

		}

		@Override
		public int hashCode() {
			// The hash is 31 * width + height, so 1920 x 1080 gives 59520 + 1080 = 60600.
			int result = width;
			result = 31 * result + height;
			return result;
		}

		@Override
		public String toString() {
			return "ResolutionReport{" +
					"width=" + width +
					", height=" + height +
					'}';
		}

	}

}
