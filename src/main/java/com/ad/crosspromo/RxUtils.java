/*
 * Static Rx helpers for the cross-promo code, grouped into nested classes for thread logging,
 * bitmap and video measurements, HTTP downloads and requests, and asset reading, plus view event
 * streams. Most helpers wrap blocking work in fromCallable and move it to the io scheduler, so
 * nothing runs until subscription and results arrive off the main thread. Video helpers map a file
 * name to a raw resource URI and read one metadata key per stream; network helpers parse URL
 * strings inside the stream so malformed input arrives as onError. Touch and click helpers route
 * view listeners through a PublishSubject into an endless stream.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import rx.Completable;
import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RxUtils {

    static class Debug {
        private static final String TAG = "Rx";

        static void logThread() {
            // Both variants log at warning level, giving output such as "[main] value".
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "]");
        }

        static void logThread(Object t) {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "] " + t);
        }

    }

    static class Bitmap {

        static Observable<Float> getRatio(android.graphics.Bitmap bitmapObject) {
            // Float division keeps the fraction, so a 1920x1080 bitmap gives about 1.78; a zero
            // height yields Infinity or NaN rather than an exception.
            return Observable.fromCallable(() -> (float) bitmapObject.getWidth() / bitmapObject.getHeight());
        }
    }

    static class MediaPlayer {

        static Observable<String> extractMetaData(Activity activity, String video, int key) {
            // concatMap builds a fresh extractMetaDataFrom stream for each URI, so every
            // subscription gets its own retriever, and setDataSource and extraction run on the io
            // scheduler.
            return getRawURI(activity, video).concatMap((uri) -> extractMetaDataFrom(activity, key, uri)).subscribeOn(Schedulers.io());

        }

        /**
         * The retriever is created when the Observable is built, not per subscriber, and released
         * when it terminates.
         * extractMetadata returns null for an absent key, and Integer::valueOf in the callers then
         * fails with NumberFormatException.
         */
        static Observable extractMetaDataFrom(Activity activity, int key, Uri uri) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            return Observable.just(retriever)
                    .doOnNext(mmr -> mmr.setDataSource(activity, uri))
                    .map(mmr -> mmr.extractMetadata(key))
                    .doAfterTerminate(() -> {
                        // release declares IOException here, so it is caught and printed to keep
                        // the termination callback from throwing.
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
        }


        static Observable<Float> getRatio(Activity activity, String video) {
            // Width and height each open their own retriever; zip pairs the first width with the
            // first height, so a 1920x1080 video gives 1920/1080, about 1.78.
            return Observable.zip(getWidth(activity, video), getHeight(activity, video), (x, y) -> (float) x / y);
        }

        static Observable<Integer> getDuration(Activity activity, String video) {
            // The duration metadata string is parsed as whole milliseconds.
            return extractMetaData(activity, video, MediaMetadataRetriever.METADATA_KEY_DURATION).map(Integer::valueOf);
        }

        static Observable<Integer> getWidth(Activity activity, String video) {
            return extractMetaData(activity, video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).map(Integer::valueOf);
        }

        static Observable<Integer> getHeight(Activity activity, String video) {
            return extractMetaData(activity, video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).map(Integer::valueOf);
        }

        static Observable<Uri> getRawURI(Activity activity, String video) {
            return Observable.just(video)
                    .map((id) -> id.replace(".mp4", ""))
                    .map(id -> "android.resource://" + activity.getPackageName() + "/raw/" + id)
                    .map(Uri::parse);
        }

        /**
         * getIdentifier returns 0 when no raw resource has that name.
         */
        static Observable<Boolean> videoExist(Activity activity, String fileName) {
            // Uses the same .mp4 stripping as getRawURI, so both agree on which resource a file
            // name maps to.
            return Observable.just(fileName)
                    .map(file -> file.replace(".mp4", ""))
                    .map(id -> activity.getResources().getIdentifier(id, "raw", activity.getPackageName()))
                    .map(id -> id != 0);
        }

    }

    static class Network {

        public static Completable download(String fileUrl, File fileName) {
            // retry(3) resubscribes up to three times after the first failure, four attempts in
            // all, and since downloadFile rethrows every failure each one is retried; the error
            // log fires only after retries run out, and doOnEach then logs each terminal
            // notification.
            return Completable.fromCallable(() -> downloadFile(fileUrl, fileName))
                    .retry(3)
                    .doOnError(x -> Logger.e("crosspromo", "error load " + fileName + "\t" + x.getMessage()))
                    .subscribeOn(Schedulers.io())
                    .doOnEach(x -> Logger.e("crosspromo", "dooneach " + x.getKind() + "\t" + fileName));
        }

        /**
         * Streams the body into fileName in 4 KB chunks and returns 1 only as the callable's
         * value; on any failure it closes what was opened, deletes the partial file and rethrows.
         */
        static Object downloadFile(String fileUrl, File fileName) throws Exception {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            int read;
            byte[] buffer = new byte[4096];
            long total = 0;
            int fileLength;

            try {

                URL url = new URL(fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Only a 60-second read timeout is set; connecting uses the connection's default
                // timeout.
                urlConnection.setReadTimeout(60 * 1000);
                urlConnection.connect();



                inputStream = urlConnection.getInputStream();
                // getContentLength returns -1 when no length is sent, and then the size check
                // below always passes.
                fileLength = urlConnection.getContentLength();
                outputStream = new FileOutputStream(fileName);
                while ((read = inputStream.read(buffer)) != -1) {
                    total += read;
                    outputStream.write(buffer, 0, read);
                }

                outputStream.close();
                inputStream.close();
                urlConnection.disconnect();

                // A short body, say 3000 of 4096 bytes, throws inside the try, so the catch below
                // also deletes that file.
                if (total < fileLength){
                    throw new RuntimeException("download size < total size" + total + "\t" + fileLength);
                }


            } catch (Exception e) {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                Logger.e("cross-q", fileName.toString() + "\n" + e.getMessage());


                // Remove the partial file, falling back to the canonical path and then the app's private storage
                File f = new File(fileName.getPath());
                f.delete();
                if (f.exists()) {
                    try {
                        f.getCanonicalFile().delete();
                    } catch (IOException e1) {
                        Logger.e("crosspromo", "error delete file " + fileName + "\t" + e1.getMessage());
                        e1.printStackTrace();
                    }

                    // This step dereferences CacheCrossPromo.lastActivity's value, so it needs an
                    // activity there; deleteFile looks only in the app's private files directory,
                    // by name.
                    if (f.exists()) {
                        CacheCrossPromo.lastActivity.getValue()
                                .getApplicationContext()
                                .deleteFile(f.getName());
                    }
                    if (f.exists()) {
                        Logger.e("crosspromo", "error delete file " + fileName + "\t");
                    }
                }

                // Rethrowing fails this attempt so download's retry runs it again, with the
                // partial file already removed.
                throw new RuntimeException(e);
            }
            return 1;
        }

        /**
         * Fire-and-forget: the request runs on the io scheduler and any error, a malformed URL
         * included, only prints a stack trace.
         */
        public static void get(String url) {
            GET(url).subscribe(() -> {
            }, Throwable::printStackTrace);
        }


        public static Completable GET(URL url) {

            // Reading the response code sends the request and waits for the status line, but
            // Completable drops the callable's value, so a 404 or 500 still completes normally;
            // only exceptions such as timeouts or I/O errors reach onError.
            return Completable.fromCallable(() -> {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                int code = urlConnection.getResponseCode();
                urlConnection.disconnect();
                return code;
            })
                    .subscribeOn(Schedulers.io());


        }

        public static Completable GET(String url) {
            // string2URL runs new URL inside the stream, so a malformed string becomes onError
            // instead of a throw at call time.
            return Utils.string2URL(url).flatMapCompletable(web_url -> GET(web_url)).toCompletable();
        }


        public static Observable<String> POST(URL url, String json) {

            return Observable.fromCallable(() -> {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Method and output settings must be set before getOutputStream, which opens the
                // connection; the later connect call then has no further effect.
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type",
                        "application/json");
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                // With a null json no body is sent and the request goes out at connect.
                if (json != null) {
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    OutputStream outputStream = urlConnection.getOutputStream();
                    outputStream.write(json.getBytes("UTF-8"));
                    outputStream.close();
                }
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                Log.i("HTTP Client", "HTTP status code : " + status);


                StringBuilder sb = new StringBuilder();

                try {
                    // Only 200 and 201 bodies are read; any other status, such as 400 or 500,
                    // returns an empty string rather than an error.
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String line;
                            while ((line = br.readLine()) != null) {
                                // Every line, the last included, gets a newline appended, so a
                                // one-line body "ok" comes back as "ok\n".
                                sb.append(line + "\n");
                            }
                            br.close();
                            Log.i("HTTP Client", "Received String : " + sb.toString());
                    }
                } finally {
                    // disconnect runs even if reading throws, and that exception still reaches
                    // onError.
                    urlConnection.disconnect();
                }

                return sb.toString();
            })
                    .subscribeOn(Schedulers.io());
        }

        public static Observable<String> POST(String url, String json) {
            // Same deferred URL parsing as GET(String); the body is sent again on each
            // subscription.
            return Utils.string2URL(url).flatMap(web_url -> POST(web_url, json));
        }

        static class Utils {

            private Utils() {
            }

            static URL toUrl(String url) throws Exception {
                return new URL(url);
            }

            static Observable<URL> string2URL(String url) {
                return Observable.fromCallable(() -> toUrl(url));
            }
        }


    }

    static class Assets {

        public static Observable<String> getFileContent(Activity activity, String fileName) {
            // AssetsUtils does the reading on the io scheduler, and any exception it throws
            // becomes onError.
            return Observable.fromCallable(() -> readFileContent(activity, fileName)).subscribeOn(Schedulers.io());
        }

        static String readFileContent(Activity activity, String fileName) throws Exception {

            return AssetsUtils.getAllFileData(activity, fileName);
        }

        public static Observable<android.graphics.Bitmap> getBitmap(Activity activity, String fileName) {
            // The stream opens in the callable and is closed by try-with-resources after decoding,
            // whether decoding succeeds or not; an IOException from close is rethrown unchecked
            // through Exceptions.propagate into onError.
            return Observable.fromCallable(() -> openFileInputStream(activity, fileName))
                    .map(stream -> {
                        try (InputStream in = stream) {
                            return android.graphics.BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            throw Exceptions.propagate(e);
                        }
                    })
                    .subscribeOn(Schedulers.io());
        }

        static InputStream openFileInputStream(Activity activity, String fileName) throws Exception {
            return AssetsUtils.getFileInputStream(activity, fileName);

        }
    }

    public static Observable<Void> viewTouchAsObservable(Activity activity, int id) {
        // The listener is installed on the subscribing thread when a subscriber subscribes, and
        // replaces any touch listener already on that view.
        return Observable.create(subscriber -> subscribeTouchListener(activity, id, subscriber));
    }

    static void subscribeTouchListener(Activity activity, int id, Subscriber<? super Void> s) {
        // findViewById must find the view; an unknown id leaves null and the call throws
        // NullPointerException.
        activity.findViewById(id).setOnTouchListener((view, event) -> onTouchNext(s, view, event));
    }

    static boolean onTouchNext(Subscriber<? super Void> s, View view, MotionEvent event) {
        // Every motion event, down, move and up alike, emits one null, and returning true consumes
        // it so the view's own onTouchEvent is not called.
        s.onNext(null);
        return true;
    }

    public static Observable<View> viewTouchAsObservable(View v) {
        // The subject is created once when this method builds the Observable, so all subscriptions
        // share it; subscribeOn installs the listener on the main thread, and concatMap onto the
        // never-completing subject makes the stream endless.
        return Observable
                .just(PublishSubject.<View>create())
                .doOnNext(subject -> setTouchListener(v, subject))
                .concatMap(RxUtils::touchSubjectAsObservable)
                .subscribeOn(AndroidSchedulers.mainThread());

    }

    static void setTouchListener(View v, PublishSubject<View> subject) {
        v.setOnTouchListener((view, motionEvent) -> publishTouch(subject, view, motionEvent));
    }

    /**
     * Returning true consumes the touch, as in onTouchNext.
     */
    static boolean publishTouch(PublishSubject<View> subject, View view, MotionEvent motionEvent) {
        subject.onNext(view);
        return true;
    }

    /**
     * Returning the subject itself lets concatMap subscribe straight to it; the raw return type
     * drops the View type argument.
     */
    static Observable touchSubjectAsObservable(PublishSubject<View> touchSubject) {
        return touchSubject;
    }

    /**
     * One Random is made per call and shared by every subscription to the result; maxExclusive
     * must be positive, since nextInt throws IllegalArgumentException otherwise. For maxExclusive
     * 3 each value is 0, 1 or 2.
     */
    public static Observable<Integer> randomIntObservable(int maxExclusive) {
        return Observable
                .just(new Random()) // just rand
                .subscribeOn(Schedulers.computation()) // to computation scheduler
                .concatMap(rand -> randomIntsObservable(maxExclusive, rand)); // concat infinite stream of randoms.
    }

    static Observable randomIntsObservable(int maxExclusive, Random rand) {
        // range emits Integer.MAX_VALUE indexes, so the stream is practically endless; it honours
        // backpressure, so a downstream take(n) stops it after n values.
        return Observable
                .range(0, Integer.MAX_VALUE)
                .map(i -> nextRandom(rand, maxExclusive, i));
    }

    /**
     * The range index is ignored; it only drives one nextInt call per element.
     */
    static Integer nextRandom(Random rand, int max, Integer ignored) {
        return rand.nextInt(max);
    }

    public static Observable<View> viewClickAsObservable(View v) {
        // Same shape as the View touch variant: one shared subject, listener installed on the main
        // thread, and an endless stream of the clicked view.
        return Observable
                .just(PublishSubject.<View>create())
                .doOnNext(subject -> setClickListener(v, subject))
                .concatMap(RxUtils::clickSubjectAsObservable)
                .subscribeOn(AndroidSchedulers.mainThread());

    }

    static void setClickListener(View v, PublishSubject<View> clickSubject) {
        // setOnClickListener replaces any existing click listener and also makes the view
        // clickable.
        v.setOnClickListener(clickSubject::onNext);
    }

    static Observable clickSubjectAsObservable(PublishSubject<View> clickSubject) {
        return clickSubject;
    }


}
