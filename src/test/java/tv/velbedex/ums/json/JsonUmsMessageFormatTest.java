/*
 * Exercises JsonUmsMessageFormat in both directions: decode turns wire JSON into an
 * InboundUmsMessage inside an Either, and encode writes an OutboundUmsMessage as a cmd name plus
 * an args array. One full moduleInfo sample covers the field names of every module, and the reject
 * samples map each key to its lock class. Malformed input must come back as a JsonParseException
 * held in the Either, not as a thrown exception.
 */
package tv.velbedex.ums.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import hirondelle.date4j.DateTime;

import java.net.URI;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import quince.Either;
import quince.Optional;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.InboundUmsMessage.ModuleInfoUpdate;
import tv.velbedex.ums.ModuleInfoType;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.UmsConfig;

class JsonUmsMessageFormatTest {

    private final JsonUmsMessageFormat format = new JsonUmsMessageFormat();

    /**
     * Of its ten keys, allViewers set to false becomes a disabled type and the unknown
     * noSuchModule is dropped. The other eight become module values, with wentOnlineInUnixTs
     * stored under broadcastStartTime.
     */
    private static final String MODULE_INFO = """
            {"cmd":"moduleInfo","args":[{
              "stream":{"contentAvailable":true,"sourceMedia":42,"version":3,"streamFormats":{
                "hls/improved":{"contentAccess":{"accessMode":"DIRECT",
                  "accessList":[{"data":{"provider":"cdn1","url":"https://cdn1.localhost/42.m3u8"}}]}},
                "mp4/segmented":{"contentAccess":{"accessMode":"INSERT","accessList":[{"data":{"path":"/42"}}]},
                  "chunkTime":5000,"chunkId":1234,
                  "streams":[{"contentType":"video","sourceStreamVersion":1,"codec":"avc1","segmentUrl":"/v/%","bitrate":800000,
                    "width":1280,"height":720,"default":true}],
                  "hashes":{"1230":"abc","1240":"def"}}}},
              "meta":{"title":"Launch","streamId":7,"filesize":1024,"videoLength":3600,"date":"2015-03-01 18:30:00",
                "originalDate":"2015-03-01 17:00:00","dateUtcTs":1425234600,"originalDateUtcTs":1425229200},
              "ageLock":"18",
              "logo":[{"align":8,"margin":10,"url":"https://logo.localhost/l.png"}],
              "chat":{"chatEnabled":true,"chat":{"server":"chat.localhost","roomName":"room42"}},
              "cdnConfig":{"protocol":"https","data":[{"name":"cdn1","useBestSite":true,
                "data":[{"cdnFallbackEnabled":false,"location":"eu","sites":[{"host":"cdn1.localhost","path":"/live"}]}]}]},
              "viewers":12,
              "wentOnlineInUnixTs":1425229200,
              "allViewers":false,
              "noSuchModule":{"x":1}
            }]}""";

    @Test
    void decodesModuleInfoInItsWireForm() {
        ModuleInfoUpdate update = (ModuleInfoUpdate) format.decode(MODULE_INFO).getSuccess();

        assertEquals(java.util.Set.of(ModuleInfoType.allViewers), update.disabled);
        assertEquals(8, update.moduleInfo.size());

        InboundUmsMessage.StreamModule stream = (InboundUmsMessage.StreamModule) update.moduleInfo.get(ModuleInfoType.stream);
        assertTrue(stream.isOnline());
        // The DIRECT access mode yields a StreamAccessDirect that holds the entry's url.
        InboundUmsMessage.StreamAccessDirect direct = (InboundUmsMessage.StreamAccessDirect)
                stream.streamOutline.streamFormats.hlsImproved.get().contentAccess.accessList.get(0);
        assertEquals("https://cdn1.localhost/42.m3u8", direct.url);
        // mp4 and mp4/segmented are separate fields; only the segmented one is present in the
        // sample.
        assertFalse(stream.streamOutline.streamFormats.mp4.isPresent());
        InboundUmsMessage.SegmentedStreamFormat segmented = stream.streamOutline.streamFormats.mp4Segmented.get();
        // chunkTime is read into chunkTargetDurationMillis.
        assertEquals(5000, segmented.chunkTargetDurationMillis);
        // Id 1239 falls under the hash keyed 1230, while 1250, beyond the last key 1240, finds
        // none.
        assertEquals("abc", segmented.hashForChunkId(1239));
        assertEquals(null, segmented.hashForChunkId(1250));
        InboundUmsMessage.SegmentedStreamFormat.TrackInfo track = segmented.tracks.get(0);
        // default true becomes Optional.of(true), and an absent language stays absent instead of
        // failing.
        assertEquals(Optional.of(true), track.isDefault);
        assertEquals(Optional.absent(), track.language);

        InboundUmsMessage.Meta meta = ((InboundUmsMessage.MetaModule) update.moduleInfo.get(ModuleInfoType.meta)).meta;
        assertEquals(Optional.of("Launch"), meta.title);
        assertEquals(Optional.absent(), meta.tagline);
        InboundUmsMessage.Meta.RecordedInfo recorded = meta.recordedInfo.get();
        assertEquals(1024L, recorded.fileSize);
        // A videoLength of 3600 gives one hour, so it is read as seconds, and the date text is
        // parsed into a DateTime.
        assertEquals(Duration.standardHours(1), recorded.videoLength);
        assertEquals(new DateTime("2015-03-01 18:30:00"), recorded.date);

        InboundUmsMessage.AgeLock ageLock = ((InboundUmsMessage.AgeLockModule) update.moduleInfo.get(ModuleInfoType.ageLock)).ageLock;
        // The string "18" is read as a year count: a birth date exactly 18 years before the
        // reference day passes, and one a day later fails.
        assertTrue(ageLock.validate(new LocalDate(2000, 1, 1), new LocalDate(2018, 1, 1)));
        assertFalse(ageLock.validate(new LocalDate(2000, 1, 2), new LocalDate(2018, 1, 1)));

        InboundUmsMessage.Logo logo = ((InboundUmsMessage.LogoModule) update.moduleInfo.get(ModuleInfoType.logo)).logos.get(0);
        assertEquals(InboundUmsMessage.Logo.Align.BOTTOM_RIGHT, logo.align);
        assertEquals(Optional.of(URI.create("https://logo.localhost/l.png")), logo.url);

        InboundUmsMessage.Chat chat = ((InboundUmsMessage.ChatModule) update.moduleInfo.get(ModuleInfoType.chat)).chat;
        assertEquals(Optional.of("room42"), chat.chatSettings.get().roomName);

        InboundUmsMessage.CdnProvider provider =
                ((InboundUmsMessage.CdnConfigModule) update.moduleInfo.get(ModuleInfoType.cdnConfig)).cdnConfig.cdnProviders.get(0);
        // useBestSite is read into useBestServer, and sites into cdnServers made from host and
        // path.
        assertTrue(provider.useBestServer);
        assertEquals(List.of(new InboundUmsMessage.CdnServer("cdn1.localhost", "/live")), provider.cdnLocations.get(0).cdnServers);

        assertEquals(new InboundUmsMessage.ViewersModule(12L), update.moduleInfo.get(ModuleInfoType.viewers));
        assertEquals(new InboundUmsMessage.BroadcastStartTimeModule(1425229200L), update.moduleInfo.get(ModuleInfoType.broadcastStartTime));
    }

    @Test
    void decodesRejectsIntoTheirLockClasses() {
        assertEquals(new InboundUmsMessage.GeoLock("geo", "HU", 3),
                format.decode("{\"cmd\":\"reject\",\"args\":[{\"geoLock\":{\"messageToken\":\"geo\",\"countryCode\":\"HU\",\"limit\":3}}]}").getSuccess());
        assertEquals(new InboundUmsMessage.ClusterReject("edge", "r1-1-edge.localhost"),
                format.decode("{\"cmd\":\"reject\",\"args\":[{\"cluster\":{\"name\":\"edge\",\"host\":\"r1-1-edge.localhost\"}}]}").getSuccess());
        // An unrecognized reject key decodes to UnknownReject, not to an error.
        assertInstanceOf(InboundUmsMessage.UnknownReject.class,
                format.decode("{\"cmd\":\"reject\",\"args\":[{\"somethingNew\":{}}]}").getSuccess());
    }

    @Test
    void fieldsThatAreMissingOrUnreadableAreParseErrors() {
        // PasswordLock.generatedPassword is not @Nullable
        assertParseError("{\"cmd\":\"reject\",\"args\":[{\"passwordLock\":{}}]}");
        // ageLock must be a year count in a string or an object with a readable maximumBirthDate;
        // "adult" and a slash-separated date both fail.
        assertParseError("{\"cmd\":\"moduleInfo\",\"args\":[{\"ageLock\":\"adult\"}]}");
        assertParseError("{\"cmd\":\"moduleInfo\",\"args\":[{\"ageLock\":{\"maximumBirthDate\":\"31/05/2006\"}}]}");
        // A date that cannot be read in meta fails the whole message, not just that module.
        assertParseError("{\"cmd\":\"moduleInfo\",\"args\":[{\"meta\":{\"filesize\":1,\"videoLength\":2,\"date\":\"soon\","
                + "\"originalDate\":\"2015-03-01\",\"dateUtcTs\":1,\"originalDateUtcTs\":1}}]}");
        // A null element inside the logo list fails the message.
        assertParseError("{\"cmd\":\"moduleInfo\",\"args\":[{\"logo\":[null]}]}");
        // Unlike unknown module or reject keys, an unknown cmd is an error, and so is truncated
        // JSON.
        assertParseError("{\"cmd\":\"unknown\",\"args\":[]}");
        assertParseError("{\"cmd\":\"ping\",\"args\":[");
    }

    @Test
    void encodesOutboundMessagesUnderTheirCommands() {
        UmsConfig controlLayer = UmsConfig.createForControlLayerSdk(3, 7, "key", "42", "noon", null, null);
        JsonObject connect = JsonParser.parseString(format.encode(new OutboundUmsMessage.Connect(
                new ContentDescriptor(9, ContentType.RECORDED), controlLayer, "s", null, "pw", null, true))).getAsJsonObject();
        assertEquals("connect", connect.get("cmd").getAsString());
        JsonObject args = connect.getAsJsonArray("args").get(0).getAsJsonObject();
        assertEquals("recorded", args.get("application").getAsString());
        assertEquals("9", args.get("media").getAsString());
        assertEquals("multicastProxy", args.get("type").getAsString());
        assertEquals("key", args.get("multicastKey").getAsString());
        assertEquals("pw", args.get("password").getAsString());
        assertTrue(args.get("reconnecting").getAsBoolean());
        assertFalse(args.has("phoneType"));

        // A seek encodes as its two numbers in a bare args array.
        assertEquals("{\"cmd\":\"seek\",\"args\":[3,9]}", format.encode(new OutboundUmsMessage.Seek(3, 9)));
    }

    /**
     * Requires a failed Either whose error is a JsonParseException.
     */
    private void assertParseError(String json) {
        Either<Exception, InboundUmsMessage> result = format.decode(json);
        assertFalse(result.isSuccess(), json);
        assertInstanceOf(JsonParseException.class, result.getError(), json);
    }
}
