/*
 * Defines a fixed, enum-like set of Ums module kinds, each pairing a lookup name with the
 * ModuleInfo subclass that carries its data. Each constant adds itself to a static list as it is
 * constructed. forName searches that list to turn a name into the matching type.
 */
package tv.velbedex.ums;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import quince.Optional;
import tv.velbedex.ums.InboundUmsMessage.AgeLockModule;
import tv.velbedex.ums.InboundUmsMessage.AllViewersModule;
import tv.velbedex.ums.InboundUmsMessage.BroadcastStartTimeModule;
import tv.velbedex.ums.InboundUmsMessage.CdnConfigModule;
import tv.velbedex.ums.InboundUmsMessage.ChatModule;
import tv.velbedex.ums.InboundUmsMessage.LogoModule;
import tv.velbedex.ums.InboundUmsMessage.MetaModule;
import tv.velbedex.ums.InboundUmsMessage.ModuleInfo;
import tv.velbedex.ums.InboundUmsMessage.StreamModule;
import tv.velbedex.ums.InboundUmsMessage.ViewersModule;

public final class ModuleInfoType<T extends ModuleInfo> {

	/**
	 * Returns a ModuleInfoType value if one matches the given case-insensitive name.
	 */
	public static Optional<? extends ModuleInfoType<?>> forName(String name) {
		// Scans in declaration order, so "STREAM" and "stream" both find stream; a null or unknown
		// name yields absent because equalsIgnoreCase returns false for them.
		for (ModuleInfoType<?> type : values) {
			if (type.name.equalsIgnoreCase(name)) {
				return Optional.of(type);
			}
		}
		return Optional.absent();
	}

	/**
	 * Must stay declared above the constants: static fields initialize in text order, and each
	 * constructor adds to this list, so moving it below would leave it null and fail class
	 * initialization.
	 */
	private static final List<ModuleInfoType<?>> values = new ArrayList<ModuleInfoType<?>>();

	public static final ModuleInfoType<CdnConfigModule> cdnConfig = new ModuleInfoType<CdnConfigModule>("cdnConfig", CdnConfigModule.class);
	public static final ModuleInfoType<StreamModule> stream = new ModuleInfoType<StreamModule>("stream", StreamModule.class);
	public static final ModuleInfoType<AllViewersModule> allViewers = new ModuleInfoType<AllViewersModule>("allViewers", AllViewersModule.class);
	public static final ModuleInfoType<ViewersModule> viewers = new ModuleInfoType<ViewersModule>("viewers", ViewersModule.class);
	public static final ModuleInfoType<LogoModule> logo = new ModuleInfoType<LogoModule>("logo", LogoModule.class);
	public static final ModuleInfoType<MetaModule> meta = new ModuleInfoType<MetaModule>("meta", MetaModule.class);
	public static final ModuleInfoType<AgeLockModule> ageLock = new ModuleInfoType<AgeLockModule>("ageLock", AgeLockModule.class);
	public static final ModuleInfoType<ChatModule> chat = new ModuleInfoType<ChatModule>("chat", ChatModule.class);
	public static final ModuleInfoType<BroadcastStartTimeModule> broadcastStartTime =
			new ModuleInfoType<BroadcastStartTimeModule>("wentOnlineInUnixTs", BroadcastStartTimeModule.class);

	private final String name;
	public final Class<T> clazz;

	private ModuleInfoType(String name, Class<T> clazz) {
		this.name = name;
		this.clazz = clazz;
		// The constructor is private, so the constants declared here are the only entries the list
		// ever holds.
		values.add(this);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ModuleInfoType that = (ModuleInfoType) o;

		// Equal only when both name and payload class match; hashCode combines the same two
		// fields, so the two methods stay consistent.
		return clazz.equals(that.clazz) && name.equals(that.name);
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + clazz.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Uses the lookup name, so broadcastStartTime prints as ModuleInfoType.wentOnlineInUnixTs.
		return "ModuleInfoType." + name;
	}

}
