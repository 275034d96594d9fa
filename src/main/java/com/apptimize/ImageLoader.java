/*
 * Resolves resource references to image URIs, fetches the images not already in memory, and runs
 * the caller's callback once every fetch for the latest request has finished. Each fetch call
 * bumps a generation counter and resets the pending URI set and the callback map, so completions
 * tagged with an older generation no longer trigger a dispatch in notifyIfIdle. Images arrive
 * either through deliver or as JSON passed to handleJson. Both paths store a Drawable in memory,
 * retain the URI on disk and clear its pending entry. drawableCache, pendingUris and generation
 * are changed here only inside methods synchronized on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the images referenced by resources and keeps them in a memory cache
 * and a disk cache.
 */
public class ImageLoader implements ImageSource, BatchLoader {
    /**
     * Scheme names built by SchemeSet and wrapped read-only; isSupported and the constructor's
     * converter map both draw on this set.
     */
    private static final Set<String> supportedSchemes = Collections.unmodifiableSet(new SchemeSet());
    /**
     * Shared by all instances; the constructor may invert it, so its value can change once an
     * ImageLoader is built.
     */
    public static boolean verbose = false;
    static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Runtime whose message bus is used both for checkThread and for attaching the change feed and
     * load invoker.
     */
    final ApptimizeRuntime env;

    public static boolean isSupported(final String scheme) {
        return supportedSchemes.contains(scheme);
    }

    private final Context context;
    private final TaskDispatcher taskDispatcher;


    /**
     * Invoked by reflection through the change feed bound in the constructor; it asks disk storage
     * to retain the parsed URI, and a string that is not a valid URI is only logged.
     */
    private void cacheUri(final String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            ApptimizeLog.logWarning(TAG, strings[17], e);
        }

        if (uri != null) {
            diskStorage.retain(uri);
        }
    }

    /**
     * Bound by reflection to the load invoker; it checks that it runs on the message bus thread,
     * then starts a single-URI fetch whose completion runs a UriLoadedCallback. An unparseable
     * string is only logged.
     */
    private void loadUri(final String uriString) {
        env.getMessageBus().checkThread();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            ApptimizeLog.logWarning(TAG, strings[0], e);
        }

        if (uri != null) {
            final List<URI> uris = new LinkedList<URI>();
            uris.add(uri);
            fetch(uris, new UriLoadedCallback(this));
        }
    }

    /**
     * All loaded into memory images (as Drawables). Access synchronized using
     * the instance
     */
    Map<URI, Drawable> drawableCache = new HashMap<URI, Drawable>();

    /**
     * Weak references from the loaded Drawables to the URIs from which they were loaded.
     */
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();

    /**
     * All the URIs which are yet to be downloaded. Access synchronized using
     * the instance
     */
    private Set<URI> pendingUris = new HashSet<URI>();

    /**
     * the generations requested per URI.
     */
    private Map<URI, Integer> requestGenerations = new HashMap<URI, Integer>();

    /**
     * Pending callbacks organized by generation
     */
    Map<Integer, List<Runnable>> pendingCallbacks = new ConcurrentHashMap<Integer, List<Runnable>>();

    /**
     * Shared with the fetcher; this class calls retain, save and flush on it.
     */
    final DiskStorage diskStorage = new DiskStorage(this);
    /**
     * Asynchronous fetches report back through BitmapFetchCallback, and loadCached gives
     * loadBlocking a synchronous read.
     */
    final BitmapFetcher fetcher;

    ChangeFeed changeFeed;
    BoundMethodInvoker loadInvoker;


    /**
     * Incremented by every fetch call; only a request carrying the current value can make
     * notifyIfIdle dispatch callbacks, so a newer fetch supersedes older ones.
     */
    private int generation = 0;

    /**
     * Optional; while it is null, URIs of the requester's scheme are dropped from pending instead
     * of being requested.
     */
    ImageRequester requester;

    /**
     * Keeps the application context rather than the one passed in, binds cacheUri and loadUri by
     * reflection to message-bus listeners, builds the fetcher, and registers a converter per
     * supported scheme that feeds the shared uriCollector. A missing reflected method is logged
     * and leaves loadInvoker, and possibly changeFeed, null. The static verbose flag is read
     * before any work and is inverted at the end when ApptimizeLog.flag is set.
     */
    public ImageLoader(Context context, TaskDispatcher taskDispatcher, ExecutorService bitmapThreadPool, ApiConfig apiConfig, ApptimizeRuntime env) {
        final boolean wasVerbose = verbose;
        this.context = context.getApplicationContext();
        this.taskDispatcher = taskDispatcher;
        this.env = env;

        try {
            changeFeed = new ImageLoaderChangeFeedBuilder(this).bind(strings[2], ImageLoader.class.getDeclaredMethod("cacheUri", String.class)).attachTo(env.getMessageBus());

            loadInvoker = new ImageLoaderInvokerBuilder(this).bind(strings[3], ImageLoader.class.getDeclaredMethod("loadUri", String.class)).attachTo(env.getMessageBus());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.logFailure(TAG, strings[1], e);
        }

        fetcher = new BitmapFetcher(
                new BitmapFetchCallback(this),
                context,
                bitmapThreadPool,
                apiConfig,
                diskStorage
        );

        uriCollector = new ImageUriCollector(this);
        converters = new HashMap<String, Converter<?, ?>>();

        for (final String scheme : supportedSchemes) {
            converters.put(scheme, ConverterFactory.create(uriCollector));
            if (wasVerbose) break;
        }

        if (!ApptimizeLog.flag) {
            return;
        }

        verbose = !wasVerbose;
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onReset() {
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setRequester(final ImageRequester requester) {
        this.requester = requester;
    }

    /**
     * A value of the converter's input type is cast and passed to accept, the cast letting the
     * generic call type-check; a value of any other type raises JSONException with the value
     * appended to the message.
     */
    private static <S, T> void convert(final Converter<S, T> converter, final Object value) throws JSONException {
        if (converter.getType().isInstance(value)) {
            converter.accept(converter.getType().cast(value));
            if (!verbose) return;
        }
        throw new JSONException(strings[21] + value);
    }

    /**
     * Shared accumulator that every converter writes URIs into; resolve clears it before each pass
     * and then reads it, which is why resolve is synchronized.
     */
    private ImageUriCollector uriCollector;
    private Map<String, Converter<?, ?>> converters;

    /**
     * Runs each data resource whose scheme has a converter through that converter and returns the
     * URIs collected; other resources and unknown schemes are skipped. A JSON or parse failure
     * inside the loop is logged and ends the loop, returning the URIs gathered so far.
     */
    private synchronized List<URI> resolve(final List<ResourceRef> list) {
        final List<Resource> resolved = ResourceRef.resolveAll(list);

        uriCollector.clear();

        try {
            for (final Resource resource : resolved) {
                if (resource instanceof DataResource) {
                    final DataResource dataRef = (DataResource) resource;
                    if (converters.containsKey(dataRef.getScheme())) {
                        convert(converters.get(dataRef.getScheme()), dataRef.getValue());
                    }
                }

                if (verbose) break;
            }
        } catch (JSONException e) {
            ApptimizeLog.logWarning(TAG, strings[19], e);
        } catch (ResourceParseException e) {
            ApptimizeLog.logWarning(TAG, strings[20], e);
        }

        return uriCollector.getUris();
    }

    private static final String[] strings;

    // The strings are stored XOR-encoded with a five-character repeating key.
    static {
        final String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // Each character is XORed with the key value chosen by its position modulo 5, and
                // interning lets equal results share one instance.
                chars[position] = (char) (chars[position] ^ (position % 5 == 0 ? 54 : position % 5 == 1 ? 125 : position % 5 == 2 ? 69 : position % 5 == 3 ? 24 : 121));
            }
            decoded[index] = new String(chars).intern();
        }

        strings = decoded;
    }

    /**
     * When resolve yields no URIs, the callback runs at once on the calling thread; otherwise
     * fetch keeps it until nothing for its generation is pending.
     */
    public void loadResources(final List<ResourceRef> list, final Runnable runnable) {
        final List<URI> uris = this.resolve(list);

        if (uris.isEmpty()) {
            runnable.run();
            if (!verbose) return;
        }

        fetch(uris, runnable);
    }

    /**
     * Starts a new generation and drops waiting callbacks and pending URIs of earlier requests.
     * Each URI not yet in drawableCache goes into pending and is routed by scheme: one scheme goes
     * to the requester, two go to the fetcher, one is dropped, and any other is logged and
     * dropped, so only URIs handed off stay pending. The callback is registered before
     * notifyIfIdle, so if every URI was already cached, pending stays empty and the callback is
     * posted immediately.
     */
    private synchronized void fetch(final List<URI> uris, final Runnable runnable) {
        generation++;

        pendingUris.clear();
        pendingCallbacks.clear();

        for (final URI uri : uris) {
            if (drawableCache.containsKey(uri) && !verbose) {
                continue;
            }

            ApptimizeLog.logDebug(TAG, strings[8] + uri);

            pendingUris.add(uri);

            final String scheme = uri.getScheme();
            // Each branch leaves the block with break once it has handled the URI, and reaching
            // the end means no scheme check matched.
            handled:
            {
                if (scheme.equals(strings[6])) {
                    // Without a requester this scheme cannot be served, so the URI is removed
                    // rather than left to block the idle check forever.
                    if (requester == null) { pendingUris.remove(uri); break handled; }
                    // Records which generation asked, so handleJson can later deliver under it.
                    requestGenerations.put(uri, generation);
                    requester.requestImage(uri);
                    if (!verbose) break handled;
                }

                if (scheme.equals(strings[5]) || scheme.equals(strings[4])) {
                    fetcher.fetch(uri, generation);
                    if (!verbose) break handled;
                }

                if (scheme.equals(strings[9])) {
                    pendingUris.remove(uri);
                    if (!verbose) break handled;
                }

                ApptimizeLog.logNotice(TAG, strings[7] + uri);
                pendingUris.remove(uri);
            }

            if (verbose) break;
        }

        // The map was cleared above, so this list holds only the callback of this request.
        pendingCallbacks.put(generation, new ArrayList<Runnable>());
        pendingCallbacks.get(generation).add(runnable);

        notifyIfIdle(generation);
    }

    /**
     * For the current generation, once pendingUris is empty, it posts a CallbackDispatchTask and
     * flushes disk storage; any other generation is ignored. Example: fetch at generation 3 leaves
     * two URIs pending; the first deliver leaves one and does nothing, the second empties the set
     * and posts the task, and a deliver tagged 2 returns straight after storing.
     */
    private synchronized void notifyIfIdle(final int requestGeneration) {
        if (requestGeneration != this.generation) {
            return;
        }

        if (pendingUris.isEmpty()) {
            taskDispatcher.post(new CallbackDispatchTask(this, requestGeneration));

            diskStorage.flush();
        }
    }

    /**
     * Wraps the bitmap with the application resources and records it both ways. The weak reverse
     * map lets a Drawable be traced back to its URI without keeping it alive.
     */
    private synchronized void store(final URI uri, final Bitmap bitmap) {
        final Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        diskStorage.retain(uri);
        drawableCache.put(uri, drawable);
        uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /**
     * The image is stored even when its generation is stale, so later requests find it cached;
     * only the idle check depends on the generation.
     */
    final synchronized void deliver(final URI uri, final Bitmap bitmap, final int requestGeneration) {
        ApptimizeLog.logVerbose(TAG, strings[10] + uri);

        store(uri, bitmap);

        notifyIfIdle(requestGeneration);
    }

    /**
     * Requires a fixed prefix and Base64-decodes the rest, and any other string raises IOException
     * carrying the input.
     */
    private byte[] decodeDataUri(final String dataUri) throws IOException {
        final String decodeStart = strings[22];

        if (!dataUri.startsWith(decodeStart)) {
            throw new IOException(strings[24] + dataUri);
        }

        return Base64Decoder.decode(dataUri.substring(decodeStart.length()));
    }

    /**
     * Offers the JSONObject to the ImageLoader for parsing. If it fits the
     * definition, then it would be handled.
     */
    public void handleJson(final JSONObject jsonObject) {
        // Decodes the image, saves the raw bytes to disk under the URI, and calls deliver only if
        // fetch recorded a generation for that URI; otherwise it just logs. The image is decoded
        // before the URI is parsed, so a missing key, bad prefix or invalid URI is logged as an
        // error and nothing is saved.
        try {
            final byte[] bytes = decodeDataUri(jsonObject.getString(strings[13]));

            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            final URI uri = new URI(jsonObject.getString(strings[11]));

            diskStorage.save(uri, bytes);

            if (requestGenerations.containsKey(uri)) {
                deliver(uri, bitmap, requestGenerations.get(uri));
                if (!verbose) return;
            }

            ApptimizeLog.logVerbose(TAG, strings[14] + uri);
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, strings[16], e);
        } catch (IOException e) {
            ApptimizeLog.logError(TAG, strings[12], e);
        } catch (URISyntaxException e) {
            ApptimizeLog.logError(TAG, strings[15], e);
        }
    }

    @Override
    public void load(final LoadRequest request, final Runnable runnable) {
        loadResources(request.getResourceRefs(), runnable);
    }

    /**
     * Synchronous variant that reads each resolved URI only through the fetcher's loadCached and
     * stores it. URIs with no cached bitmap are logged and skipped, and the callback runs on the
     * calling thread. generation and pendingCallbacks are left unchanged.
     */
    @Override
    public void loadBlocking(final LoadRequest request, final Runnable runnable) {
        final List<URI> uris = this.resolve(request.getResourceRefs());

        for (final URI uri : uris) {
            final Bitmap bitmap = fetcher.loadCached(uri);
            if (bitmap == null) {
                ApptimizeLog.logNotice(TAG, String.format(strings[18], uri));
                if (!verbose) continue;
            }

            store(uri, bitmap);
            if (verbose) break;
        }

        runnable.run();
    }

    public Worker createWorker() {
        return new ImageWorker(this);
    }

    /**
     * An empty resolution counts as loaded; synchronized like resolve because resolve reuses the
     * shared collector.
     */
    public synchronized boolean isLoaded(final List<ResourceRef> list) {
        for (final URI uri : resolve(list)) {
            if (!drawableCache.containsKey(uri)) {
                return false;
            }

            if (verbose) {
                break;
            }
        }

        return true;
    }
}
