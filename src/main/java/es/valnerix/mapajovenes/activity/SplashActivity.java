package es.valnerix.mapajovenes.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sylerio.android.dialog.LoadingDialogHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import es.valnerix.mapajovenes.AppUtils;
import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.Category;
import es.valnerix.mapajovenes.model.POI;
import es.valnerix.mapajovenes.server.Service;
import es.valnerix.mapajovenes.server.operation.GetCategories;
import es.valnerix.mapajovenes.server.operation.GetCategoryPOIs;
import es.valnerix.mapajovenes.server.operation.GetEquipmentCategories;
import es.valnerix.mapajovenes.server.operation.GetEquipments;
import es.valnerix.mapajovenes.server.operation.Operation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Start screen of the application. Loads the map data before opening the map.
 */
public class SplashActivity extends AppCompatActivity {

    Application mApplication;

    LoadingDialogHandler mLoadingHandler;
    /**
     * Current loading.
     * 
     * Each time a new data request is made, the operation is stored here and in
     * mOperations, to allow it to be cancelled when the application is closed.
     */
    Operation mOperation;
    /** Every request made, as the per-category ones run in parallel; all are cancelled on destroy. */
    final List<Operation> mOperations = new ArrayList<Operation>();
    /** Set on destroy, so that cancelled requests start no further requests nor the map. */
    boolean mDestroyed = false;

    /**
     * Number of per-category requests still pending in the current phase. Guarded by its own
     * monitor.
     */
    final NumberToken numCategories = new NumberToken();

    /** Identifier of the loading dialog. */
    int mLoadingId = -1;

    /**
     * Cache images asynchronous task.
     */
    CacheImagesAsyncTask mCacheImagesTask = null;

    protected void registerCacheImagesTask(CacheImagesAsyncTask cacheImagesTask) {
        mCacheImagesTask = cacheImagesTask;
    }

    protected void unregisterCacheImagesTask() {
        mCacheImagesTask = null;
    }

    // ///// ACTIVITY METHODS ///// //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mApplication = (Application) getApplication();
        mLoadingHandler = new LoadingDialogHandler(this);

        // Customize the fonts
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        ((TextView) this.findViewById(R.id.btn_goto_map)).setTypeface(typeface);
        ((TextView) this.findViewById(R.id.btn_about)).setTypeface(typeface);
        ((TextView) this.findViewById(R.id.btn_links)).setTypeface(typeface);
    }

    // ///// PRIVATE METHODS ///// /

    /**
     * Requests to the server the POI groups categories.
     * Used for POIs.
     */
    private void requestPOICategories() {

        // Handles the first step: loads the POI categories, then requests the POIs of each one.
        Service.RequestHandler listener = new Service.RequestHandler() {

            @Override
            public void onSuccess(Object object) {
                mOperation = null;
                if (object != null) {
                    List<Category> categories = ((GetCategories.Response) object).categories;
                    mApplication.setCategories(categories);

                    // Set the counter before any per-category request is issued, so that every
                    // callback decrements from the full count and the last one to arrive sees
                    // zero.
                    synchronized (numCategories) {
                        numCategories.elements = categories.size();
                    }
                    for(Category category: categories) {
                        requestCategoryPOIs(category);
                    }
                    if (categories.isEmpty()) {
                        requestEquipmentCategories();
                    }
                }
            }

            @Override
            public void onFailure(Object object, int responseCode, String responseMsg, Throwable exception) {
                mOperation = null;
                // A failure here ends the chain, because no category requests are issued.
                AppUtils.showAlertDialog(SplashActivity.this, R.string.alert_dialog_error_title, R.string.alert_dialog_error_loading_msg);
            }

            @Override
            public void onCancelled() {
                mOperation = null;
            }
        };

        GetCategories.Request request = new GetCategories.Request();
        mOperation = mApplication.getService().getCategories(mLoadingHandler, listener,
                R.string.alert_dialog_msg_loading_map, request);
        mOperations.add(mOperation);

        // Remembers the dialog opened by the service, so that a later showLoading can dismiss it
        // before showing its own.
        mLoadingId = mOperation.getLoadingId();
    }

    /**
     * Requests to the server the POIs for a category.
     * Used for POIs.
     *
     * @param category category whose POIs are requested
     */
    private void requestCategoryPOIs(final Category category) {

        Service.RequestHandler listener = new Service.RequestHandler() {

            @Override
            public void onSuccess(Object object) {
                mOperation = null;
                if (object != null) {
                    List<POI> categoryPOIs = ((GetCategoryPOIs.Response) object).pois;
                    if (categoryPOIs != null) {
                        category.setPois(categoryPOIs);
                    }
                }
                // The counter drops even when the response or its list is null, so completion is
                // still reached.
                manageNumCategories();
            }

            @Override
            public void onFailure(Object object, int responseCode, String responseMsg, Throwable exception) {
                mOperation = null;
                AppUtils.showAlertDialog(SplashActivity.this, R.string.alert_dialog_error_title, R.string.alert_dialog_error_loading_msg);
                manageNumCategories();
            }

            @Override
            public void onCancelled() {
                mOperation = null;
                manageNumCategories();
            }

            private void manageNumCategories() {
                synchronized (numCategories) {
                    // Success, failure and cancellation all count as finished, so one failed
                    // category cannot stall the chain. The request that brings the counter to zero
                    // starts the equipment phase.
                    numCategories.elements--;
                    if (numCategories.elements == 0 && !mDestroyed) {
                        requestEquipmentCategories();
                    }
                }
            }
        };

        GetCategoryPOIs.Request request = new GetCategoryPOIs.Request();
        mOperation = mApplication.getService().getCategoryPOIs(mLoadingHandler, listener,
                R.string.alert_dialog_msg_loading_map, request, category.getUrl());
        mOperations.add(mOperation);

        mLoadingId = mOperation.getLoadingId();
    }

    /**
     * Requests the list of equipment categories.
     * Used for equipments.
     */
    private void requestEquipmentCategories() {

        Service.RequestHandler listener = new Service.RequestHandler() {

            @Override
            public void onSuccess(Object object) {
                mOperation = null;
                if (object != null) {
                    List<Category> categories = ((GetEquipmentCategories.Response) object).categories;

                    // Appends to the POI categories so that one list holds both kinds of category
                    // for the map.
                    mApplication.getCategories().addAll(categories);

                    // Starts caching images when possible
                    if (mApplication.getCategories().size() > 0) {
                        cacheCategoryImages();
                    }

                    synchronized (numCategories) {
                        // Reuses the counter from the POI phase, which is at zero by now because
                        // only its last callback starts this request.
                        numCategories.elements = categories.size();
                    }
                    for(Category category: categories) {
                        requestEquipments(category);
                    }
                    if (categories.isEmpty()) {
                        showMapActivity();
                    }
                }
            }

            @Override
            public void onFailure(Object object, int responseCode, String responseMsg, Throwable exception) {
                mOperation = null;
                AppUtils.showAlertDialog(SplashActivity.this, R.string.alert_dialog_error_title, R.string.alert_dialog_error_loading_msg);
            }

            @Override
            public void onCancelled() {
                mOperation = null;
            }
        };

        GetEquipmentCategories.Request request = new GetEquipmentCategories.Request();
        mOperation = mApplication.getService().getEquipmentCategories(mLoadingHandler, listener, R.string.alert_dialog_msg_loading_map,
                request);
        mOperations.add(mOperation);

        mLoadingId = mOperation.getLoadingId();
    }

    /**
     * Requests the list of the equipments.
     * Used for equipments.
     */
    private void requestEquipments(final Category category) {

        Service.RequestHandler listener = new Service.RequestHandler() {

            @Override
            public void onSuccess(Object object) {
                mOperation = null;
                if (object != null) {
                    List<POI> equipments = ((GetEquipments.Response) object).equipments;
                    if (equipments != null) {
                        category.setPois(equipments, Application.UNDERAGE_CATEGORY);
                    }
                }
                manageNumCategories();
            }

            @Override
            public void onFailure(Object object, int responseCode, String responseMsg, Throwable exception) {
                mOperation = null;
                AppUtils.showAlertDialog(SplashActivity.this, R.string.alert_dialog_error_title, R.string.alert_dialog_error_loading_msg);
                manageNumCategories();
            }

            @Override
            public void onCancelled() {
                mOperation = null;
                manageNumCategories();
            }

            private void manageNumCategories() {
                synchronized (numCategories) {
                    // Same countdown as for POI categories, reused for equipment categories.
                    // Reaching zero here marks the data as loaded.
                    numCategories.elements--;
                    if (numCategories.elements == 0 && !mDestroyed) {
                        showMapActivity();
                    }
                }
            }

        };

        GetEquipments.Request request = new GetEquipments.Request();
        mOperation = mApplication.getService().getEquipments(mLoadingHandler, listener, R.string.alert_dialog_msg_loading_map,
                request, category.getUrl());
        mOperations.add(mOperation);

        mLoadingId = mOperation.getLoadingId();
    }

    // ///// EVENT HANDLERS ///// //

    /**
     * Event handler fired when the user wants to visit the map.
     * 
     * @param v view
     */
    public void showMap(View v) {
        // Starts the internet request (first checking if the user has enabled
        // internet)
        if (!AppUtils.isOnline(this)) {
            AppUtils.showNoConnectionDialog(this);
        } else {
            // Data is requested only when no categories are held yet. Otherwise the map opens with
            // what is already loaded.
            if ((mApplication.getCategories() == null) || (mApplication.getCategories().isEmpty())) {
                // Reinicia el token
                synchronized (mDataLoadToken) {
                    mDataLoadToken.imagesCached = false;
                    mDataLoadToken.dataLoaded = false;
                }

                // Se piden los POI al servidor
                requestPOICategories();

            } else {
                // Ya están cargados. Se muestra la actividad del mapa.
                showMapActivity();
            }
        }        
    }
    
    /**
     * Static, so the two flags are shared by every instance of this screen. MainActivity is
     * started by whichever of data loading and image caching finishes second.
     */
    static final DataLoadToken mDataLoadToken = new DataLoadToken();
    
    /**
     * Muestra el mapa (si se cumplen las condiciones requeridas).
     */
    private void showMapActivity() {
        // Runs after the last equipment request, or directly when categories are already loaded.
        // If images are still pending, the image task's completion starts the map instead.
        synchronized (mDataLoadToken) {
            mDataLoadToken.dataLoaded = true;
            if (mDataLoadToken.imagesCached) {
                // Datos y cache de imágenes terminados
                mLoadingId = -1;    // El panel de carga se ha cerrado
                startMapActivity();

            } else {
                // Falta terminar el cache de imágenes
                showLoading(R.string.loading_category_images);
                // A task may already be running from the equipment-categories step. A second one
                // is started only when none is registered.
                if (mCacheImagesTask == null) {
                    cacheCategoryImages();
                }
            }
        }        
    }
    
    private void startMapActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Event handler fired when the user wants to visit the useful links.
     * 
     * @param v view
     */
    public void showUsefulLinks(View v) {
        startActivity(new Intent(this, LinksActivity.class));
    }

    /**
     * Event handler fired when the user wants to visit the making-of screen.
     *
     * @param v view
     */
    public void showMakingOff(View v) {
        startActivity(new Intent(this, MakingoffActivity.class));
    }

    // ///// LOADING METHODS ///// //

    /**
     * Shows a loading dialog with the given message.
     * 
     * @param resId message
     */
    void showLoading(int resId) {
        manageLoading(resId, true);
    }

    /**
     * Hides the loading dialog.
     */
    void hideLoading() {
        manageLoading(-1, false);
    }

    /**
     * Shows or hides the loading dialog.
     * 
     * @param resId message
     * @param show {@code true} to show the dialog; {@code false} to hide it
     */
    void manageLoading(int resId, boolean show) {
        if (show) {
            // A negative resource id shows nothing; hideLoading passes -1 for this reason.
            if (resId >= 0 && mLoadingHandler != null) {
                // Hides the previous loading dialog
                if (mLoadingId != -1) {
                    hideLoading();
                }
                // Shows the new loading dialog
                mLoadingId = mLoadingHandler.show(resId, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops image caching, so the map is not opened
                        // after the user backs out.
                        if (mCacheImagesTask != null) {
                            mCacheImagesTask.cancel(true);
                        }
                    }
                });
            }
        } else {
            if (mLoadingId != -1) {
                mLoadingHandler.dismiss(mLoadingId);
                mLoadingId = -1;
            }
        }
    }

    /**
     * Caches category images loading them by an asynchronous task.
     *
     * @see CacheImagesAsyncTask
     */
    protected void cacheCategoryImages() {
        // The task registers itself in onPreExecute, so mCacheImagesTask is set only once the task
        // is running.
        new CacheImagesAsyncTask(this).execute();
    }

    // EVENTS
    /**
     * Destroy event handler.
     * Cancels loadings and asynchronous tasks.
     */
    @Override
    protected void onDestroy() {
        // Cancels the loading tasks
        mDestroyed = true;
        for (Operation operation : mOperations) {
            operation.cancel();
        }
        if (mCacheImagesTask != null) {
            mCacheImagesTask.cancel(true);
        }
        // Data cut short is dropped, so the next visit to the map requests all of it again
        synchronized (mDataLoadToken) {
            if (!mDataLoadToken.dataLoaded) mApplication.setCategories(null);
        }
        super.onDestroy();
    }

    /** La actividad del mapa necesita que haya finalizado la carga de datos y el cacheado de imágenes. **/
    static class DataLoadToken {
        boolean imagesCached = false;
        boolean dataLoaded = false;
    }

    static class NumberToken {
        int elements = 0;
    }

    /**
     * Asynchronous task to load and cache images of the category markers.
     */
    static class CacheImagesAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference, so a running task does not keep a finished activity in memory.
         */
        WeakReference<SplashActivity> main;

        public CacheImagesAsyncTask(SplashActivity main) {
            this.main = new WeakReference<SplashActivity>(main);
        }

        private void remove() {
            try {
                // main is never null after construction. main.get() returns null once the activity
                // has been collected; the resulting exception is caught and logged.
                if (main != null) {
                    main.get().unregisterCacheImagesTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<Category> categories = null;
            if (main != null) {
               // Copies the list so that appends on the UI thread do not disturb the iteration on
               // this background thread.
               categories = new ArrayList<Category>(main.get().mApplication.getCategories());
            }
            if (categories != null && !categories.isEmpty()) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                for (Category category : categories) {
                    // Load the image (if it is cached, it won't be loaded again)
                    imageLoader.loadImageSync(category.getIconUrl());
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (main != null) {
                    // Registered so that onDestroy and cancelling the loading dialog can cancel
                    // this task.
                    main.get().registerCacheImagesTask(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            remove();
            if (main != null) {
                synchronized (mDataLoadToken) {
                    // Images are marked cached even when the data is still loading.
                    // showMapActivity checks this flag when the data finishes.
                    mDataLoadToken.imagesCached = true;
                    if (mDataLoadToken.dataLoaded) {
                        main.get().hideLoading();   // Oculta el panel de carga (es la única tarea activa)
                        main.get().startMapActivity();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled(Void result) {
            remove();
            // Closes the dialog whose cancellation, or the activity's destruction, stopped the
            // task.
            SplashActivity activity = main.get();
            if (activity != null) {
                activity.hideLoading();
            }
        }
        
        @Override
        protected void onCancelled() {
            // Sends the no-argument variant through the same cleanup.
            onCancelled(null);
        }
        
    }
}
