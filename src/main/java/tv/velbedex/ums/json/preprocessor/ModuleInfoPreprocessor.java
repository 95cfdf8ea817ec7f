/*
 * Reshapes a module-info message through ten rewrite steps that f() runs in list order, each
 * handing the running result, its own path and its own transformer to Json.transform. The first
 * step reduces the "args" array to its leading object. The rest rename and regroup fields under
 * args.stream.streamFormats, args.meta, args.ageLock, args.chat and args.cdnConfig. Several later
 * paths name keys that an earlier step gives to renameField as new names, so the list order must
 * be kept. The outer path is empty, and the steps share only the element passed from one to the
 * next.
 */
package tv.velbedex.ums.json.preprocessor;

import static quince.Verify.verifyNotNull;
import static tv.velbedex.json.Json.allArrayIndices;
import static tv.velbedex.json.Json.group;
import static tv.velbedex.json.Json.jsonObject;
import static tv.velbedex.json.Json.objectKey;
import static tv.velbedex.json.Json.renameField;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import javax.annotation.Nullable;

import quince.Function;
import quince.UnmodifiableList;
import quince.UnmodifiableSet;

import tv.velbedex.json.Json;
import tv.velbedex.json.Json.PathElement;
import tv.velbedex.json.JsonTransformer;

public class ModuleInfoPreprocessor extends JsonPreprocessor {
    /**
     * Shared by the cdnConfig steps, where "data" is renamed at two different levels: once to
     * "cdnProviders", and once inside each provider to "cdnLocations".
     */
    private static final String DATA = "data";

    /**
     * Built once per instance; each run of f() calls path() and f() on every step again, so new
     * transformer objects are made for each message.
     */
    private final List<? extends JsonPreprocessor> preprocessors =
            UnmodifiableList.of(
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            // Same unwrap as in the reject and subscribe-message preprocessors,
                            // here run as the first step.
                            return UnmodifiableList.of(objectKey("args"));
                        }

                        @Override
                        protected JsonTransformer f() {
                            return new JsonTransformer() {
                                @Override
                                public JsonElement transform(final JsonArray array) {

                                    // Example: args [{"stream": {}}, 1] becomes {"stream": {}}.
                                    // Every later path goes through objectKey("args") into a named
                                    // key, so the later steps rely on this unwrap. An empty array,
                                    // or one that starts with a non-object, stays as it is.
                                    if (array.size() > 0 && array.get(0).isJsonObject()) {
                                        return array.get(0).getAsJsonObject();
                                    } else {
                                        return array;
                                    }
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            return UnmodifiableList.of(objectKey("args"), objectKey("stream"), objectKey("streamFormats"));
                        }

                        @Override
                        protected Function<? super JsonElement, ? extends JsonElement> f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject obj) {
                                    // The calls nest, so the innermost rename runs first:
                                    // "hls/improved", then "hls/rfc", "hls/mp4/rfc" and
                                    // "mp4/segmented". Each of these keys is given to renameField
                                    // as one whole string.
                                    return
                                            renameField(renameField(renameField(
                                                    renameField(obj, "hls/improved", "hlsImproved"),
                                                    "hls/rfc", "hlsRfc"),
                                                    "hls/mp4/rfc", "hlsMp4Rfc"),
                                                    "mp4/segmented", "mp4Segmented");
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            // Must run after the previous step, because "mp4Segmented" is the new
                            // name that step passes to renameField.
                            return UnmodifiableList.of(objectKey("args"), objectKey("stream"),
                                    objectKey("streamFormats"), objectKey("mp4Segmented"));
                        }

                        @Override
                        protected Function<? super JsonElement, ? extends JsonElement> f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject obj) {
                                    // "chunkTime" becomes "chunkTargetDurationMillis" first, then
                                    // "streams" becomes "tracks", which is the key the next step's
                                    // path expects.
                                    return renameField(renameField(obj, "chunkTime", "chunkTargetDurationMillis"), "streams", "tracks");
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            // Depends on the "tracks" rename just above. allArrayIndices is the
                            // last path element, and the transformer below takes a JsonObject, so
                            // it works on the entries reached under "tracks".
                            return UnmodifiableList.of(objectKey("args"), objectKey("stream"),
                                    objectKey("streamFormats"), objectKey("mp4Segmented"), objectKey("tracks"), allArrayIndices());
                        }

                        @Override
                        protected Function<? super JsonElement, ? extends JsonElement> f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject obj) {
                                    return renameField(obj, "default", "isDefault");
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            // meta's fields are rewritten and then grouped in one transform, so no
                            // later step touches args.meta.
                            return UnmodifiableList.of(objectKey("args"), objectKey("meta"));
                        }

                        @Override
                        protected JsonTransformer f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject obj) {
                                    // renameField is the inner call, so "fileSize" already exists
                                    // when group collects the listed keys under "recordedInfo".
                                    // The set names "fileSize", which would not match the old
                                    // "filesize" key.
                                    return group(
                                            renameField(obj, "filesize", "fileSize"),
                                            "recordedInfo",
                                            UnmodifiableSet.of("fileSize", "videoLength", "date", "originalDate", "dateUtcTs", "originalDateUtcTs"));
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            return UnmodifiableList.of(objectKey("args"), objectKey("ageLock"));
                        }

                        @Override
                        protected JsonTransformer f() {
                            return new JsonTransformer() {
                                // This overload takes a string value. For "ageLock": "18" it
                                // passes the key "minimumAge" and a string primitive "18" to
                                // jsonObject, so the age stays a JSON string and does not become a
                                // number.
                                @Override
                                protected JsonElement transform(final String minimumAge) {
                                    return jsonObject("minimumAge", new JsonPrimitive(minimumAge));
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            return UnmodifiableList.of(objectKey("args"), objectKey("chat"));
                        }

                        @Override
                        protected JsonTransformer f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject object) {
                                    // Renames the "chat" key nested inside args.chat, not
                                    // args.chat itself, to "chatSettings".
                                    return renameField(object, "chat", "chatSettings");
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            return UnmodifiableList.of(objectKey("args"), objectKey("cdnConfig"));
                        }

                        @Override
                        protected Function<? super JsonElement, ? extends JsonElement> f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject object) {
                                    // The "cdnProviders" name set here is what the next two paths
                                    // walk through.
                                    return renameField(object, DATA, "cdnProviders");
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            return UnmodifiableList.of(objectKey("args"), objectKey("cdnConfig"), objectKey("cdnProviders"), allArrayIndices());
                        }

                        @Override
                        protected Function<? super JsonElement, ? extends JsonElement> f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject object) {
                                    // Inside each provider, "data" becomes "cdnLocations", which
                                    // the last step's path needs, and "useBestSite" becomes
                                    // "useBestServer".
                                    return renameField(renameField(object, DATA, "cdnLocations"), "useBestSite", "useBestServer");
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            // Two allArrayIndices elements step into the providers and then into
                            // their locations, so this path relies on both renames above having
                            // run.
                            return UnmodifiableList.of(objectKey("args"), objectKey("cdnConfig"), objectKey("cdnProviders"), allArrayIndices(), objectKey("cdnLocations"), allArrayIndices());
                        }

                        @Override
                        protected Function<? super JsonElement, ? extends JsonElement> f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject object) {
                                    // Last step: each location's "sites" key becomes "cdnServers".
                                    return renameField(object, "sites", "cdnServers");
                                }
                            };
                        }
                    });

    @Override
    protected List<? extends PathElement> path() {
        // Empty, because each step's own path is used inside f().
        return UnmodifiableList.of();
    }

    @Override
    protected Function<JsonElement, JsonElement> f() {
        return new Function<JsonElement, JsonElement>() {
            @Override
            public JsonElement apply(@Nullable final JsonElement json) {
                // Checks the input with verifyNotNull before the loop, since the Function
                // signature admits null.
                verifyNotNull(json);
                JsonElement result = json;
                // Apply each step in order, feeding the output of one into the next
                for (final JsonPreprocessor preprocessor : preprocessors) {
                    result = Json.transform(result, preprocessor.path(), preprocessor.f());
                }
                return result;
            }
        };
    }
}
