/*
 * Keeps track of local content boxes listed by a discovery API and selects one that reports itself
 * online. When started, the service runs two self-repeating jobs on handlers. Every five minutes
 * it fetches the box list, probes each address's health endpoint and upserts the rows through a
 * content-provider batch. Every minute it copies the newest online row into the static snappbox
 * field and sends a local broadcast. Both jobs run only while the app is in the foreground and the
 * network flag is set, and a connectivity receiver re-probes the current box or starts both jobs
 * when the network returns.
 */
package za.co.lannelor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.SnappboxRepo;
import za.co.lannelor.util.CollectionUtil;
import za.co.lannelor.util.ConnectivityUtil;
import za.co.lannelor.util.JsonResponse;

public class SnappboxService extends Service
{
    /**
     * Process-wide current box, read by static helpers and other components. ConnectActiveTask
     * sets it, and onDestroy and checkAndUpdateActiveSnappbox clear it.
     */
    @Nullable
    public static SnappBox snappbox;

    /**
     * The connect loop ticks every 60000 ms and the discovery loop every 300000 ms.
     */
    private static final long INTERVAL_CONNECT = TimeUnit.MINUTES.toMillis( 1 );
    private static final long INTERVAL_DISCOVER = TimeUnit.MINUTES.toMillis( 5 );

    /**
     * These are assigned in onCreate rather than at declaration because each lambda reposts itself
     * through its own field.
     */
    private Runnable connectActiveRunnable;
    private Runnable retrieveRunnable;

    /**
     * Stops repeated onStartCommand calls from starting a second copy of each loop. It is checked
     * and set under the service's monitor.
     */
    private boolean isRunning = false;

    /**
     * Holds the last task started, so a new one is not launched while the previous one still
     * reports RUNNING.
     */
    @Nullable
    private RetrieveTask retrieveTask;
    @Nullable
    private ConnectActiveTask connectActiveTask;
    /**
     * Written by onStartCommand and by the connectivity receiver. Both execute methods refuse to
     * start a task while it is false.
     */
    private boolean hasNetworkAccess;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context ctx, Intent intent ) {
            onNetworkChanged( ConnectivityUtil.hasConnection( ctx ) );
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service, so both
     * loops run there.
     */
    private final Handler retrieveHandler = new Handler();
    private final Handler connectActiveHandler = new Handler();


    @Nullable
    public static SnappBox getSnappbox() {
        return snappbox;
    }

    public static void setSnappbox( @Nullable SnappBox newSnappbox ) {
        snappbox = newSnappbox;
    }

    @Override
    public void onCreate() {
        Timber.d( "Started [Snappbox] Service" );

        // Each runnable reposts itself whether or not its work ran. The loop therefore keeps
        // ticking while the app is in the background and picks up work again once it returns. Only
        // removeCallbacks in onDestroy ends it.
        connectActiveRunnable = () -> {
            if( LannelorApplication.isAppInForeground() ) {
                executeConnectActiveTask();
            }
            else {
                Timber.d( "executeConnectActiveTask not run, app not in foreground" );
            }
            connectActiveHandler.postDelayed( connectActiveRunnable, INTERVAL_CONNECT );
        };

        retrieveRunnable = () -> {
            if( LannelorApplication.isAppInForeground() ) {
                executeDiscoverTask();
            }
            else {
                Timber.d( "executeDiscoverTask not run, app not in foreground" );
            }
            retrieveHandler.postDelayed( retrieveRunnable, INTERVAL_DISCOVER );
        };

        registerReceiver( networkChangeReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
    }

    @Override
    @Nullable
    public IBinder onBind( Intent intent ) {
        // Returning null means the service cannot be bound; it is only ever started.
        return null;
    }

    @Override
    public int onStartCommand( @Nullable Intent intent, int flags, int startId ) {
        // The network flag is refreshed on every start call, including when the loops are already
        // running.
        hasNetworkAccess = LannelorApplication.isNetworkAvailable();
        Timber.d( "Called Snappbox Service start. State: %s", isRunning ? "Running" : "Not running" );
        synchronized( this ) {
            if( !isRunning ) {
                isRunning = true;

                // Pending callbacks are removed before posting, so each handler holds one copy of
                // its loop. post() runs the first tick on the next pass of the looper instead of
                // after a full interval.
                retrieveHandler.removeCallbacks( retrieveRunnable );
                connectActiveHandler.removeCallbacks( connectActiveRunnable );

                retrieveHandler.post( retrieveRunnable );
                connectActiveHandler.post( connectActiveRunnable );
            }
        }

        return START_REDELIVER_INTENT | START_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.d( "Destroying Snappbox Service" );

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this must stay paired with the registration in onCreate.
        unregisterReceiver( networkChangeReceiver );

        retrieveHandler.removeCallbacks( retrieveRunnable );
        connectActiveHandler.removeCallbacks( connectActiveRunnable );

        // Clearing the shared box stops static callers from using a box chosen by a service that
        // no longer runs.
        snappbox = null;
    }

    /**
     * Called by the receiver on the handler thread. When a box is selected, its refresh runs on
     * the shared executor, because getSnappboxHealth blocks for up to 10 s. When no box is
     * selected and the network is back, both jobs start at once instead of waiting for their next
     * tick.
     */
    protected void onNetworkChanged( boolean isOnline ) {
        hasNetworkAccess = isOnline;

        if( snappbox != null ) {
            LannelorApplication.mExecutor.execute( () -> {
                try {
                    // The static field is read once here, because it can be cleared or replaced
                    // (onDestroy, checkAndUpdateActiveSnappbox, the connect task) between the outer
                    // check and the end of the slow health check.
                    final SnappBox box = snappbox;
                    if( box != null ) {
                        if( hasNetworkAccess ) {
                            box.setStatus( getSnappboxHealth( getApplicationContext(), box.getAddress() ) );
                            box.setCreatedDate( new Date() );
                            SnappboxRepo.update( box );
                            // If the probe returned 2, the connect task sees the box is no longer
                            // online and replaces it with the newest online row, or with null.
                            executeConnectActiveTask();
                        }
                        else {
                            // 2 = offline
                            box.setStatus( 2 );
                            box.setCreatedDate( new Date() );
                            SnappboxRepo.update( box );
                        }
                    }
                }
                catch( Exception e ) {
                    Timber.w( e, "Error adjusting snappbox status." );
                }
            } );
        }
        else if( hasNetworkAccess ) {
            executeConnectActiveTask();
            executeDiscoverTask();
        }
    }

    /**
     * Returns true only when a new task was launched, and false when offline or when the previous
     * task is still RUNNING. THREAD_POOL_EXECUTOR keeps this long job, which probes addresses one
     * by one, from delaying ConnectActiveTask on AsyncTask's default serial executor.
     */
    private boolean executeDiscoverTask() {
        boolean started = false;
        if( hasNetworkAccess && (retrieveTask == null || !retrieveTask.getStatus().equals( AsyncTask.Status.RUNNING )) ) {
            Timber.d( "Retrieving snappboxes from API ..." );

            retrieveTask = new RetrieveTask();
            retrieveTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

            started = true;
        }

        return started;
    }

    /**
     * Uses the same gating as discovery, but execute() queues the task on AsyncTask's default
     * serial executor.
     */
    private boolean executeConnectActiveTask() {
        boolean started = false;
        if( hasNetworkAccess && (connectActiveTask == null || !connectActiveTask.getStatus().equals( AsyncTask.Status.RUNNING )) ) {
            Timber.d( "Connecting to any active snappboxes ..." );

            connectActiveTask = new ConnectActiveTask();
            connectActiveTask.execute();

            started = true;
        }

        return started;
    }

    /**
     * Checks whether the content can be downloaded: 200 means ready, 202 means we need to wait
     *
     * @param ctx
     *         Context
     * @param url
     *         URL to check
     *
     * @return True if content can be downloaded
     *
     * @throws ExecutionException
     *         Exception
     * @throws InterruptedException
     *         Interrupt
     */
    public static boolean isDownloadReady( final Context ctx, final Uri url )
            throws Exception {
        // get() blocks the calling thread for up to 15 s, so this must not be called on the main
        // thread.
        Timber.d( "Is download ready Uri: %s", url );

        boolean isReady = false;
        Response<String> response = Ion.with( ctx )
                .load( "HEAD", url.toString() )
                .setTimeout( 15000 )
                .asString()
                .withResponse()
                .get();

        int responseCode = response.getHeaders().code();
        if( responseCode == HttpURLConnection.HTTP_ACCEPTED ) {
            isReady = false;
        }
        else if( responseCode == HttpURLConnection.HTTP_OK ) {
            isReady = true;
        }
        else {
            // Any code other than 200 or 202 throws. Callers must therefore handle "not ready yet"
            // (false) apart from failure (exception).
            throw new RuntimeException( "Invalid snappbox response: " + responseCode );
        }

        return isReady;
    }

    @NonNull
    private JsonResponse callDiscoveryApi() {
        Timber.d( "Calling discovery api ..." );

        JsonResponse response = new JsonResponse();
        Builders.Any.B http = Ion.with( this )
                .load( "GET", getString( R.string.API_ENDPOINT_SNAPPBOX_DISCOVER ) )
                .setTimeout( 5000 );
        http.addHeader( "Content-Type", "application/json" );
        http.addHeader( "Accept", "application/json" );

        try {
            Response<JsonObject> result = http.asJsonObject().withResponse().get();

            response.setResponseCode( result.getHeaders().code() );
            if( result.getHeaders().code() == HttpURLConnection.HTTP_OK || result.getHeaders().code() == HttpURLConnection.HTTP_CREATED ) {
                response.setJsonObject( result.getResult() );
                response.setSuccess( true );
            }
        }
        catch( Exception e ) {
            Timber.w( e, "Error calling snappbox discovery." );
        }

        return response;
    }

    @NonNull
    private List<SnappBox> buildListFromResponse( JsonResponse response ) {
        JsonObject jsonObject = response.getJsonObject();
        List<SnappBox> list = new ArrayList<>();

        if( jsonObject != null && jsonObject.has( "snappboxes" ) ) {
            JsonArray snappboxes = jsonObject.get( "snappboxes" ).getAsJsonArray();
            for( int i = 0; i < snappboxes.size(); i++ ) {
                JsonObject snappboxData = snappboxes.get( i ).getAsJsonObject();
                String identifier = snappboxData.get( "identifier" ).getAsString();
                JsonArray addresses = snappboxData.get( "addresses" ).getAsJsonArray();

                for( int j = 0; j < addresses.size(); j++ ) {
                    String address = addresses.get( j ).getAsString();
                    if( !TextUtils.isEmpty( address ) ) {
                        SnappBox snappbox = new SnappBox();
                        snappbox.setAddress( address );
                        snappbox.setIdentifier( identifier );
                        // This initial status is overwritten by the health probe in RetrieveTask
                        // before anything is stored.
                        snappbox.setStatus( 1 );
                        snappbox.setCreatedDate( new Date() );

                        list.add( snappbox );
                    }
                }
            }
        }

        return list;
    }

    @WorkerThread
    public static int getSnappboxHealth( Context ctx, String address ) {
        Timber.d( "Getting snappbox health [%s]", address );
        Builders.Any.B http = Ion.with( ctx ).load( "GET", String.format( "http://%s/health", address ) )
                .setTimeout( 10000 );
        http.addHeader( "Content-Type", "application/json" );
        http.addHeader( "Accept", "application/json" );

        try {
            Response<JsonObject> result = http.asJsonObject().withResponse().get();

            if( result.getHeaders().code() == HttpURLConnection.HTTP_OK ) {
                JsonObject json = result.getResult();

                // 3 = online, 2 = offline
                int status = json.has( "status" ) && json.get( "status" ).getAsString().equalsIgnoreCase( "UP" )
                             ? 3
                             : 2;
                Timber.d( "Snappbox health is %s @ [%s]", status == 3 ? "ONLINE" : "OFFLINE", address );
                return status;
            }
        }
        catch( InterruptedException | ExecutionException e ) {
            Timber.d( "Snappbox health [%s] Response: %s", address, String.valueOf( e.getMessage() ) );
        }
        catch( Exception e ) {
            Timber.d( e, "Snappbox health. [%s]", address );
        }

        return 2;
    }

    @WorkerThread
    public static void checkAndUpdateActiveSnappbox( Context ctx ) {
        // The field is read once into a local, so the box probed, saved and cleared is the same
        // one even if another thread replaces it meanwhile.
        final SnappBox box = snappbox;
        if( box != null ) {
            Timber.d( "Check current snappbox health ..." );
            box.setStatus( getSnappboxHealth( ctx, box.getAddress() ) );
            box.setCreatedDate( new Date() );
            SnappboxRepo.update( box );
            // After clearing, the next ConnectActiveTask run picks the newest online row. That may
            // be this same box if its probe returned 3.
            snappbox = null;
        }
    }

    private void sendBroadcastSnappboxFound() {
        Intent localIntent = new Intent();
        localIntent.setAction( "za.co.lannelor.getawaymagazine.snappbox.found" );
        // Only receivers registered through LocalBroadcastManager in this process receive this
        // action.
        LocalBroadcastManager.getInstance( getBaseContext() ).sendBroadcast( localIntent );
    }

    public static Uri getAssetUrl( @NonNull SnappBox snappbox, @NonNull UserLibraryItem userLibraryItem ) {
        return Uri.parse( String.format( "http://%s/asset/%s", snappbox.getAddress(), String.valueOf( userLibraryItem.getEntityId() ) ) );
    }

    public static Uri getAssetQueueUrl( @NonNull SnappBox snappbox, @NonNull UserLibraryItem userLibraryItem ) {
        return Uri.parse( String.format( "http://%s/asset/%s/queue", snappbox.getAddress(), String.valueOf( userLibraryItem.getEntityId() ) ) );
    }

    class RetrieveTask extends AsyncTask<Void, Void, Void>
    {
        private RetrieveTask() {}

        @Override
        protected Void doInBackground( Void... params ) {
            try {
                // Blocks for up to 5 s, which is acceptable here because doInBackground runs off
                // the handler thread.
                JsonResponse jsonResponse = callDiscoveryApi();

                if( jsonResponse.getSuccess() ) {
                    Context ctx = LannelorApplication.one().getApplicationContext();
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    // Boxes are filtered by address through CollectionUtil.distinctByKey. Each
                    // remaining box is then probed in turn, so the run takes up to 10 s per
                    // address.
                    ops.addAll(
                            StreamSupport.stream( buildListFromResponse( jsonResponse ) )
                                    .filter( CollectionUtil.distinctByKey( snappbox -> snappbox.getAddress() ) )
                                    .map( snappbox -> {
                                        snappbox.setStatus( getSnappboxHealth( SnappboxService.this, snappbox.getAddress() ) );

                                        // A stored row counts as the same box only when both
                                        // identifier and address match. A match becomes an update
                                        // of that row; anything else becomes an insert.
                                        SnappBox existing = SnappboxRepo.findOneBy(
                                                "identifier = ? AND address = ?",
                                                new String[]{
                                                        snappbox.getIdentifier(),
                                                        snappbox.getAddress()
                                                }
                                        );

                                        return existing != null
                                               ? ContentProviderOperation.newUpdate( LannelorContract.Snappboxes.buildSnappboxItemUri( existing.getId() ) ).withValues( LannelorContract.Snappboxes.toValues( snappbox ) ).build()
                                               : ContentProviderOperation.newInsert( LannelorContract.Snappboxes.buildSnappboxUri() ).withValues( LannelorContract.Snappboxes.toValues( snappbox ) ).build();
                                    } )
                                    .collect( Collectors.toList() )
                    );

                    // The batch is skipped when empty. The authority string must match the
                    // provider that serves the Snappboxes URIs.
                    if( ops.size() > 0 ) ctx.getContentResolver().applyBatch( "za.co.lannelor.getawaymagazine.provider", ops );
                }
            }
            catch( Exception e ) {
                // Any failure, including a malformed entry or a failed batch, abandons the whole
                // run; the next tick retries.
                Timber.w( e, "Error handling snappbox retrieval." );
            }

            return null;
        }
    }

    /**
     * Keeps the current box while its status is 3. Otherwise it loads the online row with the
     * latest createdDate. Probes update createdDate, so this is the most recently checked or
     * discovered online box.
     */
    private class ConnectActiveTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground( Void... params ) {
            SnappBox snappbox = getSnappbox();
            // 3 = online
            if( snappbox == null || snappbox.getStatus() != 3 ) {
                snappbox = SnappboxRepo.findOneBy(
                        "status = ?",
                        new String[]{
                                String.valueOf( 3 )
                        },
                        "createdDate DESC"
                );

                // This is set even when the lookup returns null, so a box that is no longer online
                // stops being the current one.
                setSnappbox( snappbox );

                // notify listeners that a snappbox was found
                if( snappbox != null ) {
                    // The broadcast is sent only when a new box is chosen; keeping an online box
                    // sends nothing.
                    sendBroadcastSnappboxFound();
                }
            }

            return null;
        }
    }
}
