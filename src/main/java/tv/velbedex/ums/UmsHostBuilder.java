package tv.velbedex.ums;

import java.util.Locale;

import javax.annotation.Nullable;

import quince.MoreObjects;
import quince.Strings;

import tv.velbedex.content.ContentDescriptor;

/**
 * Builds a UMS host name from a random number, a cluster and a base host, optionally with a
 * content id and kind. Each setter falls back to its default on null or empty and returns the
 * builder for chaining.
 */
public class UmsHostBuilder
{
	private String umsBaseHost = "ums.streaming.example";
	private String umsCluster = Ums.DEFAULT_CLUSTER;
	@Nullable private ContentDescriptor contentDescriptor;

	public UmsHostBuilder setUmsBaseHost(@Nullable String umsBaseHost)
	{
		this.umsBaseHost = MoreObjects.firstNonNull(
				Strings.emptyToNull(umsBaseHost),
				"ums.streaming.example");
		return this;
	}

	public UmsHostBuilder setUmsCluster(@Nullable String umsCluster)
	{
		this.umsCluster = MoreObjects.firstNonNull(
				Strings.emptyToNull(umsCluster),
				Ums.DEFAULT_CLUSTER);
		return this;
	}

	public UmsHostBuilder setContentDescriptor(@Nullable ContentDescriptor contentDescriptor)
	{
		this.contentDescriptor = contentDescriptor;
		return this;
	}

	/**
	 * Example: with rnd 42, content id 7, LIVE, cluster c1 and base b, the result is
	 * r42-1-7-channel-c1.b; without content it is r42-1-c1.b.
	 */
	public String buildUmsHost() {
		long rnd = Ums.randomForDomain();
		if (contentDescriptor != null)
		{
			final String contentType;
			switch (contentDescriptor.contentType)
			{
				case LIVE:
					contentType = "channel";
					break;

				case RECORDED:
					contentType = "recorded";
					break;

				default:
					// Any content type other than LIVE or RECORDED fails the build.
					throw new IllegalStateException("Unknown ContentType: " + contentDescriptor.contentType.name());
			}
			return String.format(Locale.US,
					"r%d-1-%d-%s-%s.%s",
					rnd,
					contentDescriptor.contentId, contentType,
					umsCluster, umsBaseHost);
		}

		return String.format(Locale.US,
				"r%d-1-%s.%s",
				rnd,
				umsCluster,
				umsBaseHost);
	}

}
