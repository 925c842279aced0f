/*
 * Runs cloud requests in the background. Callers pass an integer event id to handleRequest,
 * createRunnable maps that id to a Runnable that calls the matching CubaService method, and
 * startEvent wraps it in a RunnableTask and FutureTask and runs it on a fixed thread pool. The
 * futureTasks map, keyed by event id, is the shared state that tracks queued and running requests:
 * isPresetSync, isEventInProgress, isAnyTaskRunning and cancelRequest read it, and each task
 * removes its own entry when it ends. Some events send a broadcast Intent once their CubaService
 * call returns. One instance is shared through getInstance.
 */
package com.rennobex.parrotaudiosuite.service;

import android.content.Context;
import android.content.Intent;

import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The type Cloud manager.
 */
public class CloudManager {
    private static final String TAG = CloudManager.class.getSimpleName();

    // All Broadcast Actions
    public static final String ACTION_DELETE_USER = "ACTION_DELETE_USER";

    public static final String ACTION_GET_TUNED_BY_SEARCH = "ACTION_GET_TUNED_BY_SEARCH ";
    public static final String ACTION_HOTLINE_CONTACT = "ACTION_HOTLINE_CONTACT";

    public static final String ACTION_GET_PROFILE = "ACTION_GET_PROFILE";
    public static final String ACTION_FEATURED_PRESETS = "ACTION_FEATURED_PRESETS";
    public static final String ACTION_NEW_USER = "ACTION_NEW_USER";
    public static final String ACTION_DOWNLOAD_PRESET = "download_preset";
    public static final String ACTION_RESTORE_PASS = "RESTORE_PASSWORD";

    public static final String ACTION_CHECK_USERNAME = "ACTION_CHECK_USERNAME";
    public static final String ACTION_CHECK_USERNAME_UNAVAIL = "ACTION_CHECK_USERNAME_UNAVAIL";

    public static final String ACTION_POST_PROFILE = "ACTION_POST_PROFILE";
    public static final String ACTION_ESTIMATE_TTS = "ACTION_ESTIMATE_TTS";


    public static final String ACTION_POST_USER_AVATAR = "ACTION_POST_USER_AVATAR";
    public static final String ACTION_SYNC_DATA_CLOUD = "ACTION_SYNC_DATA_CLOUD";
    public static final String ACTION_POST_SOCIAL_EMAIL = "ACTION_POST_SOCIAL_EMAIL";
    public static final String ACTION_POST_USER_STAY_TUNED = "ACTION_POST_USER_STAY_TUNED";
    public static final String ACTION_CREATE_PRESET = "ACTION_CREATE_PRESET";
    public static final String ACTION_TUNED_BY_ARTIST_LIST = "ACTION_TUNED_BY_ARTIST_LIST";
    /**
     * Receivers match on the string value, not the constant name, so a receiver for this action
     * must register "RECEIVED_GENRE_LIST".
     */
    public static final String ACTION_TUNED_BY_GENRE_LIST = "RECEIVED_GENRE_LIST";
    public static final String ACTION_DELETE_PRESET = "action_delete_preset";
    public static final String ACTION_TUNED_BY_PRESETS_LIST = "RECEIVED_PRESETS_LIST";
    public static final String ACTION_ZIK2_USER_AUTH = "ACTION_ZIK2_USER_AUTH";

    public static final String ACTION_TUNED_BY_ALBUM_LIST = "ACTION_TUNED_BY_ALBUM_LIST";

    public static final String ACTION_GET_AVAIL_PRESET_V = "ACTION_GET_AVAIL_PRESET_V";
    public static final String ACTION_NOISE_POINTS = "ACTION_NOISE_POINTS";
    public static final String ACTION_GET_LIKE_STATUS = "ACTION_GET_LIKE_STATUS";
    public static final String ACTION_GET_PROFILE_PRESETS_BY_USERNAME = "ACTION_GET_PROFILE_PRESETS_BY_USERNAME";

    public static final String ACTION_GET_PRESET_RATING = "ACTION_GET_PRESET_RATING";

    // All event actions
    public static final int EVENT_CHECK_ZIK_AVAILALE_FIMRWARE = 1;
    /**
     * Event ids are the keys of futureTasks and the case labels of createRunnable, so each id must
     * be unique among the events that are handled. An id with no case falls to the default branch
     * and gets no work.
     */
    public static final int EVENT_CHECK_TTS_UPDATE = 2;

    public static final int EVENT_USER_AUTH = 5;
    public static final int EVENT_CREATE_PRESET = 6;
    public static final int EVENT_UPDATE_PRESET = 27;
    public static final int EVENT_DELETE_PRESET = 28;
    public static final int EVENT_ESTIMATE_TTS = 39;
    public static final int EVENT_DELETE_USER = 21;
    public static final int EVENT_POST_NEW_USER = 16;
    public static final int EVENT_GET_PROFILE_INFO = 19;
    public static final int EVENT_POST_PROFILE_INFO = 20;
    public static final int EVENT_POST_USER_AVATAR = 22;
    public static final int EVENT_SYNC_CLOUD_DATA = 23;
    public static final int EVENT_POST_SOCIAL_EMAIL = 17;
    public static final int EVENT_POST_STAY_TUNED = 26;
    public static final int EVENT_GET_TUNED_BY_SEARCH = 12;

    public static final int EVENT_GET_TUNED_BY_PRESET_LIST = 14;
    public static final int EVENT_GET_TUNED_BY_POPULARITY = 48;
    public static final int EVENT_GET_TUNED_BY_GENRE_LIST = 11;
    public static final int EVENT_GET_TUNED_BY_ALBUM_LIST = 47;
    public static final int EVENT_GET_TUNED_BY_ARTISTS_LIST = 10;
    public static final int EVENT_GET_LAST_CONNECTED = 42;

    public static final int EVENT_GET_FEATURED_PRESETS = 32;

    public static final int EVENT_POST_NOISE_POINTS = 15;

    public static final int EVENT_CHECK_USERNAME = 24;
    public static final int EVENT_POST_LAST_CONNECTED = 41;
    public static final int EVENT_GET_DOWNLOAD_PRESET = 33;

    public static final int EVENT_RESTORE_PASSWORD = 18;
    public static final int EVENT_SEND_PI = 25;
    public static final int EVENT_FORCE_SYNC_CLOUD_DATA = 36;
    public static final int EVENT_AVAIL_PRESET_VER = 40;

    public static final int EVENT_CUSTOM_SERVER_CONFIG = 38;
    public static final int EVENT_USER_DEMO_AUTH = 4;

    public static final int EVENT_POST_LIKE = 45;

    public static final int EVENT_GET_LIKE_STATUS = 44;
    public static final int EVENT_POST_OFFLINE_LIKES = 37;


    public static final int EVENT_GET_LIKES_RATING = 46;
    public static final int EVENT_POST_LIKE_GET_RATING = 50;

    public static final int EVENT_POST_OFFLINE_PRESETS = 49;
    public static final int EVENT_POST_PARROT_HOTLINE = 51;

    public static final int EVENT_SEARCH_PROFILE_PRESETS_BY_USERNAME = 53;


    public static final String PARROT_ACTION_AVAILABLE_UPDATE = "PARROT_ACTION_AVAILABLE_UPDATE";
    public static final int EVENT_POST_PRODUCT_HISTORY = 52;

    /**
     * 60000 ms, i.e. 60 s. It is measured from the most recent request (millisLastRequest).
     */
    private static final long REQUEST_TIMEOUT = 60000;


    public static final String PARROT_ACTION_AVAILABLE_TTS = "PARROT_ACTION_AVAILABLE_TTS";
    /**
     * Volatile so a thread reading instance sees a fully built object; creation itself happens
     * only inside the synchronized getInstance.
     */
    private static volatile CloudManager instance;

    /**
     * The context passed to the first getInstance call stays here for the singleton's lifetime,
     * and sendBroadcast sends through it.
     */
    Context mContext;


    private CloudOptions mCloudOptions;

    private CubaService cubaService;

    /**
     * Written on each startEvent and read only there to decide when to clear futureTasks. It
     * starts at 0, so the first request always clears, which does nothing on an empty map.
     */
    long millisLastRequest = 0;

    // Events that are dropped while a cloud data sync is running
    private Integer[] eventsIgnoredWhileSyncing = {EVENT_SYNC_CLOUD_DATA, EVENT_FORCE_SYNC_CLOUD_DATA, EVENT_POST_OFFLINE_LIKES, EVENT_POST_OFFLINE_PRESETS};

    /**
     * A list copy of the array so handleRequest can use contains; the int argument is autoboxed
     * and compared with equals.
     */
    List<Integer> eventsListIgnoredWhileSyncing = new ArrayList<Integer>(Arrays.asList(eventsIgnoredWhileSyncing));

    /**
     * Concurrent because entries are added on the caller's thread and removed from pool threads in
     * RunnableTask.run and from cancelRequest.
     */
    ConcurrentHashMap<Integer, Future<?>> futureTasks = new ConcurrentHashMap<Integer, Future<?>>();


    /**
     * Tasks beyond the pool size wait in the executor's queue, but they are already in
     * futureTasks, so a queued event counts as in progress.
     */
    ExecutorService executorService;
    /**
     * Read once when the class loads. On a 4-core device, four requests run at a time and a fifth
     * waits for a free thread.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime()
            .availableProcessors();


    /**
     * Instantiates a new Cloud manager.
     *
     * @param context the context
     */
    public CloudManager(final Context context) {
        mContext = context;
        mCloudOptions = CloudOptions.getInstance(mContext);
        cubaService = new CubaService(mContext);
        // The pool is created once per CloudManager, and this class never shuts it down.
        executorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);
    }

    /**
     * Gets url.
     *
     * @return the url
     */
    public String getUrl(){
        // Delegates to CubaService, which holds the server address.
        return cubaService.getUrl();
    }


    /**
     * Changes the server configuration of the cloud service.
     */
    public void changeServerConfig(){
        // Delegates to CubaService; requests already running keep whatever configuration they
        // started with.
        cubaService.changeServerConfig();
    }
    /**
     * Get cloud manager.
     *
     * @param context the context
     * @return the cloud manager
     */
    public static synchronized CloudManager getInstance(Context context) {
        // Only the first call builds the instance. Any later call returns it and ignores its own
        // context argument.
        if (instance == null) {
            instance = new CloudManager(context);
        }
        return instance;
    }

    private void startEvent(int event) {
        // Forget tracked tasks once the timeout since the last request has passed
        if (System.currentTimeMillis() - millisLastRequest > REQUEST_TIMEOUT) {
            // This only drops the map entries; the tasks are not cancelled and keep running.
            // Afterwards isPresetSync, isEventInProgress and isAnyTaskRunning report false for
            // them. Example: last request at t=0, next request at t=61 s clears every entry, even
            // a sync still in flight since t=0.
            futureTasks.clear();
        }
        // The timestamp is taken again after the optional clear, so the next timeout counts from
        // this request.
        millisLastRequest = System.currentTimeMillis();
        // RunnableTask carries the event id so its finally block can remove the right map key.
        RunnableTask task = new RunnableTask();
        task.setEvent(event);
        task.setTask(createRunnable(event));
        // The result type is Void with a null result. RunnableTask catches exceptions itself, so
        // an exception thrown by the task still lets the future finish normally instead of
        // failing.
        FutureTask<Void> future = new FutureTask<Void>(task, null);
        // Set before the future is queued, so RunnableTask.run, which starts only after execute,
        // can compare its own future with the map entry.
        task.future = future;
        // The map holds one future per event id. Submitting the same event again replaces the
        // earlier future, and a task only removes the key while it still maps to its own future.
        futureTasks.put(event, future);
        // Registration in the map comes before execute, so even a very short task cannot remove
        // its entry before the entry exists.
        executorService.execute(future);

    }


    public void handleRequest(int event) {
        // Only the two sync events and the two offline upload events are dropped, and only while a
        // sync entry is in the map. Example: during a sync, EVENT_POST_OFFLINE_LIKES returns here
        // without any log, while EVENT_POST_LIKE still starts.
        if (eventsListIgnoredWhileSyncing.contains(event) && isPresetSync()) {
            return;
        }
        startEvent(event);
    }

    public boolean isPresetSync() {
        // Answers from map entries only, so the result follows the entry lifetime in startEvent
        // and RunnableTask rather than the actual network work.
        return futureTasks.containsKey(EVENT_SYNC_CLOUD_DATA) || futureTasks.containsKey(EVENT_FORCE_SYNC_CLOUD_DATA);
    }

    public boolean isEventInProgress(int event) {
        // True from the moment startEvent registers the event, including while it waits in the
        // executor queue, until its task removes the entry or the map is cleared.
        return futureTasks.containsKey(event);
    }

    public void cancelRequest(int event) {
        // If there is no entry, because the task has already finished or the map was cleared,
        // nothing is cancelled and nothing is logged.
        Future<?> future = futureTasks.get(event);
        if (future != null) {
            // cancel(true) interrupts a running task. A task cancelled before it starts never
            // reaches RunnableTask.run, so its entry is removed here.
            future.cancel(true);
            // The two-argument remove deletes the key only while it still maps to this future, so
            // a newer submission of the same event stays tracked. When RunnableTask later tries
            // the same removal, it does nothing.
            futureTasks.remove(event, future);
            DLog.w("com.rennobex.parrotaudiosuite.service_CloudManager.java", "handleRequest CANCEL!!!!!!!!!!! event" + event);
        }
    }

    public boolean isAnyTaskRunning() {
        // True while at least one event is queued or running, based on map entries only.
        return !futureTasks.isEmpty();
    }


    /**
     * Creates the runnable that performs the given event.
     *
     * @param action the event
     * @return the runnable, or null for an unknown event
     */

    private Runnable createRunnable(int action) {

        // The switch only builds Runnables; no CubaService call runs here. The work happens later
        // on a pool thread when RunnableTask.run calls the result.
        try {
            // Most cases wrap a single CubaService call in an anonymous Runnable. The cases that
            // also change state or send a broadcast use the private getEvent... helpers further
            // down.
            switch (action) {

                case EVENT_CHECK_ZIK_AVAILALE_FIMRWARE:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.zikAvailableVersion();
                        }
                    };

                case EVENT_CHECK_TTS_UPDATE:
                    return getEventCheckTtsUpdate();


                case EVENT_GET_DOWNLOAD_PRESET:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getPresetDownload();
                        }
                    };

                case EVENT_POST_NEW_USER:
                    return new Runnable() {
                        @Override
                        public void run() {

                            cubaService.postNewUser();
                        }
                    };

                case EVENT_POST_NOISE_POINTS:

                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postNoisePoint();
                        }
                    };

                case EVENT_GET_TUNED_BY_PRESET_LIST:
                    return new Runnable() {

                        @Override
                        public void run() {
                            cubaService.getTunedByPresetList();
                        }
                    };

                case EVENT_GET_LAST_CONNECTED:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getLastConnected();
                        }
                    };

                case EVENT_GET_FEATURED_PRESETS:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getFeaturedList();
                        }
                    };

                case EVENT_GET_TUNED_BY_SEARCH:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getSearchListTunedBy();
                        }
                    };
                case EVENT_POST_STAY_TUNED:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postStayTuned();
                        }
                    };
                case EVENT_POST_SOCIAL_EMAIL:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postSocialEMail();
                        }
                    };

                case EVENT_SYNC_CLOUD_DATA:
                    return new Runnable() {
                        @Override
                        public void run() {

                            cubaService.syncDataCloud();
                        }
                    };
                case EVENT_POST_USER_AVATAR:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postUserAvatar();
                        }
                    };

                case EVENT_POST_PROFILE_INFO:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postProfileInfo();
                        }
                    };
                case EVENT_GET_PROFILE_INFO:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getProfileInfo();
                        }
                    };

                case EVENT_CHECK_USERNAME:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getUsernameAvail();
                        }
                    };

                case EVENT_DELETE_USER:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.deleteUser();
                        }
                    };

                case EVENT_RESTORE_PASSWORD:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.restorePassword();
                        }
                    };

                case EVENT_USER_AUTH:

                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postAuth();
                        }
                    };

                case EVENT_USER_DEMO_AUTH:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postDemoAuth();
                        }
                    };

                case EVENT_SEND_PI:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postPiNumber();
                        }
                    };

                case EVENT_POST_PRODUCT_HISTORY:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postProductHistory();
                        }
                    };

                case EVENT_POST_PARROT_HOTLINE:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postContactParrot();
                        }
                    };
                case EVENT_ESTIMATE_TTS:
                    return getEventEstimateTts();

                case EVENT_DELETE_PRESET:
                    return getEventDeletePreset();

                case EVENT_UPDATE_PRESET:
                    return getEventUpdatePreset();

                case EVENT_CREATE_PRESET:
                    return getEventCreatePreset();

                case EVENT_POST_LAST_CONNECTED:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postLastConnected();
                        }
                    };

                case EVENT_FORCE_SYNC_CLOUD_DATA:
                    return getEventForceSyncCloudData();

                case EVENT_AVAIL_PRESET_VER:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getAvailablePresetVersion();
                        }
                    };

                case EVENT_POST_LIKE:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postLike();
                        }
                    };

                case EVENT_POST_OFFLINE_LIKES:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postOfflineLikes();
                        }
                    };

                case EVENT_POST_OFFLINE_PRESETS:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.postOfflinePresets();
                        }
                    };

                case EVENT_GET_LIKE_STATUS:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getLikeStatus();
                        }
                    };


                case EVENT_GET_TUNED_BY_POPULARITY:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getTunedByPopularity();
                        }
                    };

                case EVENT_GET_TUNED_BY_ALBUM_LIST:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getAlbumList();
                        }
                    };

                case EVENT_GET_TUNED_BY_GENRE_LIST:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getGenreList();
                        }
                    };

                case EVENT_POST_LIKE_GET_RATING:
                    return getEventPostLikeGetRating();

                case EVENT_GET_LIKES_RATING:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getLikesRating();
                        }
                    };


                case EVENT_GET_TUNED_BY_ARTISTS_LIST:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getTunedByArtistList();
                        }
                    };

                case EVENT_SEARCH_PROFILE_PRESETS_BY_USERNAME:
                    return new Runnable() {
                        @Override
                        public void run() {
                            cubaService.getProfilePresetsByUsername();
                        }
                    };

                // A null result still gets wrapped and submitted by startEvent. RunnableTask.run
                // catches what task.run throws on null, logs it, and removes the entry in finally.
                default:
                    DLog.d(TAG, "Incorrect action");
                    return null;
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
            return null;
        }
    }

    /**
     * Inner class, so it reaches the outer futureTasks map. It adds logging and map cleanup around
     * the event's Runnable.
     */
    class RunnableTask implements Runnable {
        private Runnable task;
        private int event;
        /**
         * Assigned directly by startEvent, since no setter exists; it identifies this submission
         * when removing from the map.
         */
        private Future<?> future;

        @Override
        public void run() {
            try {
                task.run();
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
            } finally {
                // Runs whether the task returns or throws, so a finished event always gives up its
                // own entry. An Error is not caught, but this finally still runs before the Error
                // reaches the FutureTask.
                futureTasks.remove(this.event, this.future);
                DLog.e("RunnableTask", "run futureTasks " + futureTasks.size());
            }
        }

        public void setTask(Runnable task) {
            this.task = task;
        }

        public int getEvent() {
            return event;
        }

        public void setEvent(int event) {
            this.event = event;
        }
    }


    /**
     * Unlike EVENT_CHECK_ZIK_AVAILALE_FIMRWARE, this runnable does work after its CubaService
     * call, so it lives in a helper.
     */
    private Runnable getEventCheckTtsUpdate() {
        return new Runnable() {

            @Override
            public void run() {
                cubaService.ttsAvailableVersion();
                // The flag is set after the version check returns, whatever that check found, and
                // before the broadcast, so a receiver reading CloudOptions sees it as checked.
                mCloudOptions.getTtsUpdate().setChecked(true);
                sendBroadcast(PARROT_ACTION_AVAILABLE_TTS);
            }
        };
    }

    private Runnable getEventCreatePreset() {
        return new Runnable() {

            @Override
            public void run() {
                // The broadcast comes only after postNewPreset returns on this pool thread, so
                // receivers are told once the request has finished.
                cubaService.postNewPreset();
                sendBroadcast(ACTION_CREATE_PRESET);
            }
        };
    }

    private Runnable getEventUpdatePreset() {
        return new Runnable() {

            @Override
            public void run() {
                // Sends ACTION_CREATE_PRESET, the same action as preset creation, so one receiver
                // hears about both create and update.
                cubaService.putUpdatePreset();
                sendBroadcast(ACTION_CREATE_PRESET);
            }
        };
    }

    private Runnable getEventDeletePreset() {
        return new Runnable() {

            @Override
            public void run() {
                // Broadcasts ACTION_DELETE_PRESET, whose value is the lowercase
                // "action_delete_preset".
                cubaService.deletePreset();
                sendBroadcast(ACTION_DELETE_PRESET);
            }
        };
    }

    private Runnable getEventForceSyncCloudData() {
        return new Runnable() {

            @Override
            public void run() {
                // Resetting the counter to 0 before syncing is the only difference from
                // EVENT_SYNC_CLOUD_DATA, which calls syncDataCloud directly. Both ids are checked
                // by isPresetSync.
                mCloudOptions.setCloudPresetActionsCounter(0);
                cubaService.syncDataCloud();
            }
        };
    }

    private Runnable getEventEstimateTts() {
        return new Runnable() {

            @Override
            public void run() {
                cubaService.estimateLengthTTS();
                sendBroadcast(ACTION_ESTIMATE_TTS);
            }
        };
    }

    private Runnable getEventPostLikeGetRating() {
        return new Runnable() {

            @Override
            public void run() {
                // Both calls run one after the other on the same pool thread, so the rating is
                // fetched only after postLike returns. This event sends no broadcast of its own.
                cubaService.postLike();
                cubaService.getLikesRating();

            }
        };
    }




    private void sendBroadcast(String action) {
        DLog.e("com.rennobex.parrotaudiosuite.service_InternetIntentService.java", action);
        // The Intent has only an action and no extras or target, so any receiver registered for
        // that action string gets it and must load results elsewhere, for example from
        // CloudOptions.
        Intent i = new Intent();
        i.setAction(action);
        mContext.sendBroadcast(i);
    }



}
