/*
 * Builds the app's object graph by hand. Each public getter creates a fresh manager, store or API
 * service on every call, wiring manager to API service to REST service to HTTP client provider.
 * Only the two client providers are shared; they are created lazily under a lock on the class and
 * kept in static fields. The backend base URL is read through MyApplication's static context, so
 * MyApplication.onCreate must have run before any backend manager is requested.
 * unsetAuthenticatedClientProvider drops the shared backend provider so that the next request
 * builds a new one.
 */
package com.dalteria;

import android.content.Context;

import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.domain.FirebaseNotificationManager;
import com.dalteria.core.domain.GeofenceManager;
import com.dalteria.core.domain.InsertionManager;
import com.dalteria.core.domain.UserManager;
import com.dalteria.core.domain.impl.AppManagerImpl;
import com.dalteria.core.domain.impl.ChannelManagerImpl;
import com.dalteria.core.domain.impl.FirebaseNotificationManagerImpl;
import com.dalteria.core.domain.impl.GeofenceManagerImpl;
import com.dalteria.core.domain.impl.InsertionManagerImpl;
import com.dalteria.core.domain.impl.UserManagerImpl;
import com.dalteria.core.network.FirebaseClientProvider;
import com.dalteria.core.network.FirebaseInterceptor;
import com.dalteria.core.network.DalteriaAuthenticatedClientProvider;
import com.dalteria.core.network.DalteriaAuthenticatorInterceptor;
import com.dalteria.core.network.RestService;
import com.dalteria.core.network.api.service.FirebaseApiService;
import com.dalteria.core.network.api.service.FirebaseApiServiceImpl;
import com.dalteria.core.network.api.service.DalteriaApiService;
import com.dalteria.core.network.api.service.DalteriaApiServiceImpl;
import com.dalteria.core.network.impl.FirebaseClientProviderImpl;
import com.dalteria.core.network.impl.FirebaseRestServiceImpl;
import com.dalteria.core.network.impl.DalteriaAuthenticatedHttpClientProviderImpl;
import com.dalteria.core.network.impl.DalteriaRestServiceImpl;
import com.dalteria.core.stored.coordinates.DefaultCoordinatesStore;
import com.dalteria.core.stored.coordinates.DefaultCoordinatesStoreImpl;
import com.dalteria.core.stored.my_channels.MyChannelsStore;
import com.dalteria.core.stored.my_channels.MyChannelsStoreImpl;
import com.dalteria.core.stored.unread_notifications.UnreadNotificationsStore;
import com.dalteria.core.stored.unread_notifications.UnreadNotificationsStoreImpl;
import com.dalteria.core.system.SharedPreferencesWrapper;
import com.dalteria.core.system.impl.SharedPreferencesWrapperImpl;
import com.dalteria.core.utils.SharedPreferenceUtil;

public class CompositionRoot {

    /**
     * Shared backend client provider: null until it is first requested, and null again after
     * unsetAuthenticatedClientProvider.
     */
    private static DalteriaAuthenticatedClientProvider dalteriaAuthenticatedClientProviderInstance;
    /**
     * Shared Firebase client provider, created on first use and never cleared in this class.
     */
    private static FirebaseClientProvider firebaseClientProvider;

    /**
     * Every manager getter builds a new manager and a new API service; only the client provider
     * underneath is reused between calls.
     */
    public static AppManager getAppManager(Context context) {
        return new AppManagerImpl(getDalteriaApiService(context));
    }

    public static UserManager getUserManager(Context context) {
        return new UserManagerImpl(getDalteriaApiService(context));
    }

    public static ChannelManager getChannelManager(Context context) {
        return new ChannelManagerImpl(getDalteriaApiService(context));
    }

    public static InsertionManager getInsertionManager(Context context) {
        return new InsertionManagerImpl(getDalteriaApiService(context));
    }

    public static GeofenceManager getGeofenceManager(Context context) {
        return new GeofenceManagerImpl(getDalteriaApiService(context));
    }

    public static DalteriaApiService getDalteriaApiService(Context context) {
        // The base URL comes from MyApplication's context rather than the context argument, which
        // is only passed on to the client provider lookup, where it is not used.
        return new DalteriaApiServiceImpl(getDalteriaRestService(context, MyApplication.getAppContext().getString(R.string.base_url)));
    }

    private static RestService getDalteriaRestService(Context context, String baseUrl) {
        DalteriaAuthenticatedClientProvider authenticatedClientProvider = getAuthenticatedClientProvider(context);
        return new DalteriaRestServiceImpl(authenticatedClientProvider, baseUrl);
    }

    private static DalteriaAuthenticatedClientProvider getAuthenticatedClientProvider(Context context) {
        // Double-checked creation: the unlocked test skips the lock once the provider exists, and
        // the second test inside the lock stops two threads that both saw null from each building
        // a provider.
        if (dalteriaAuthenticatedClientProviderInstance == null) {
            synchronized (CompositionRoot.class) {
                if (dalteriaAuthenticatedClientProviderInstance == null) {
                    // The interceptor reads the stored access token on each request, so a token
                    // saved later is seen by managers built earlier too.
                    dalteriaAuthenticatedClientProviderInstance = new DalteriaAuthenticatedHttpClientProviderImpl(new DalteriaAuthenticatorInterceptor());
                }
            }
        }
        return dalteriaAuthenticatedClientProviderInstance;
    }

    public static void unsetAuthenticatedClientProvider() {
        // Clearing the field makes the next getAuthenticatedClientProvider call build a new
        // provider with a new interceptor.
        dalteriaAuthenticatedClientProviderInstance = null;
    }

    public static DefaultCoordinatesStore getDefaultCoordinatesStore(Context context) {
        return new DefaultCoordinatesStoreImpl(context, getSharePreferencesWrapper(context));
    }

    public static MyChannelsStore getMyChannelsStore(Context context) {
        return new MyChannelsStoreImpl(context, getSharePreferencesWrapper(context));
    }

    public static UnreadNotificationsStore getUnreadNotificationsStore(Context context) {
        return new UnreadNotificationsStoreImpl(context, getSharePreferencesWrapper(context));
    }

    /**
     * A new wrapper is made for every store, so the stores share no wrapper held by this class.
     */
    private static SharedPreferencesWrapper getSharePreferencesWrapper(Context context) {
        return new SharedPreferencesWrapperImpl(context);
    }

    private static FirebaseApiService getFirebaseApiService(Context context) {
        // Unlike the backend path, the Firebase URL and the server key are read from the context
        // passed in.
        return new FirebaseApiServiceImpl(getFirebaseRestService(context, context.getString(R.string.firebase_url)));
    }

    public static FirebaseNotificationManager getFirebaseNotificationManager(Context context) {
        return new FirebaseNotificationManagerImpl(getFirebaseApiService(context));
    }

    private static RestService getFirebaseRestService(Context context, String url) {
        return new FirebaseRestServiceImpl(getFirebaseClientProvider(context), url);
    }

    private static FirebaseClientProvider getFirebaseClientProvider(Context context) {
        if (firebaseClientProvider == null) {
            synchronized (CompositionRoot.class) {
                if (firebaseClientProvider == null) {
                    // The server key string is read once here and kept inside the interceptor for
                    // as long as the shared provider lives.
                    firebaseClientProvider = new FirebaseClientProviderImpl(new FirebaseInterceptor(context.getString(R.string.firebase_server_key)));
                }
            }
        }
        return firebaseClientProvider;
    }
}
