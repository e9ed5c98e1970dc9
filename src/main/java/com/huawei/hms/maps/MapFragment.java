/*
 * Shows a map inside a platform Fragment by passing each fragment lifecycle call, through a
 * deferred lifecycle helper, to a delegate built from a remote map context. The fragment records
 * its activity on attach or inflate. The helper builds the delegate when its base class asks
 * through createDelegate, then replays any map-ready callbacks queued before that. The wrapper
 * around the remote delegate copies saved-state bundles with MapStateUtils before handing them
 * over and rethrows each RemoteException as RuntimeRemoteException. Process-wide map state is
 * cleared in onPause when the activity is finishing, otherwise in onDestroy.
 */
package com.huawei.hms.maps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.hms.common.Preconditions;
import com.huawei.hms.feature.dynamic.DeferredLifecycleHelper;
import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.feature.dynamic.OnDelegateCreatedListener;
import com.huawei.hms.maps.common.util.AppInfoUtil;
import com.huawei.hms.maps.internal.HmsUtil;
import com.huawei.hms.maps.internal.ICreator;
import com.huawei.hms.maps.internal.IHuaweiMapDelegate;
import com.huawei.hms.maps.internal.IMapFragmentDelegate;
import com.huawei.hms.maps.internal.IOnMapReadyCallback;
import com.huawei.hms.maps.internal.MapCreator;
import com.huawei.hms.maps.internal.MapStateUtils;
import com.huawei.hms.maps.model.RuntimeRemoteException;
import com.huawei.hms.maps.util.LogM;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform Fragment class exists only from API level 11, hence the target annotation.
 */
@TargetApi(value = 11)
public class MapFragment extends Fragment {
    /**
     * Created with this fragment so the helper can read its arguments when building the delegate.
     */
    private final MapFragmentDeferredLifecycleHelper lifecycleHelper = new MapFragmentDeferredLifecycleHelper(this);

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Builds the remote fragment delegate once the activity and the base class's listener are both
     * known, and queues map callbacks until it exists.
     */
    static class MapFragmentDeferredLifecycleHelper extends DeferredLifecycleHelper<MapFragmentLifecycleDelegate> {
        private final Fragment fragment;
        /**
         * Set before any work, so createDelegate runs its body once per helper even if that first
         * attempt ends without a delegate, for example when the availability check fails.
         */
        boolean createStarted = false;
        private Activity activity;
        /**
         * Stored so tryCreateDelegate can hand the finished wrapper back to the base class.
         */
        private OnDelegateCreatedListener<MapFragmentLifecycleDelegate> delegateCreatedListener;
        private boolean identityRegistered;
        private boolean creating = false;
        private int creationAttempts = 0;
        private boolean paused = false;
        /**
         * Callbacks from getMapAsync that arrive before the delegate exists; replayed in insertion
         * order right after creation.
         */
        private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
        /**
         * Stays null when the fragment has no "HuaweiMapOptions" argument, and is passed to the
         * creator as-is.
         */
        private HuaweiMapOptions mapOptions;

        MapFragmentDeferredLifecycleHelper(Fragment fragment) {
            this.fragment = fragment;
        }

        private void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Each failure before the delegate exists ends in a silent return: nonzero availability
         * status, null creator, null remote context, attempt limit reached, or null delegate. Only
         * RemoteException escapes, wrapped as RuntimeRemoteException, and queued callbacks stay
         * queued on every early return.
         */
        private void tryCreateDelegate() {
            if (shouldSkipCreate()) {
                return;
            }
            AppInfoUtil.a(activity.getApplicationContext());
            try {
                MapsInitializer.initialize(activity);
                // A nonzero status means the service cannot be used here; it is only logged before
                // giving up.
                int hmsAvailable = HmsUtil.isHmsAvailable(activity);
                if (hmsAvailable != 0) {
                    LogM.e("MapFragment", "hmsState check failed: " + hmsAvailable);
                    return;
                }
                ICreator creators = MapCreator.getCreator(activity);
                if (creators == null) {
                    return;
                }

                MapClientIdentify clientIdentify = new MapClientIdentify();
                Context remoteMapContext = MapCreator.getRemoteMapContext(activity);
                // Identity registration uses the same creator that builds the delegate, and runs
                // before the delegate is requested.
                identityRegistered = clientIdentify.regestIdentity(activity, creators);
                Bundle arguments = fragment.getArguments();
                // The key is the one written by newInstance(HuaweiMapOptions) and by onInflate.
                if (arguments != null && arguments.containsKey("HuaweiMapOptions")) {
                    mapOptions = (HuaweiMapOptions) arguments.getParcelable("HuaweiMapOptions");
                }

                IMapFragmentDelegate delegate = null;
                // at most two attempts to create the remote delegate
                if (creationAttempts < 2 && remoteMapContext != null) {
                    creationAttempts++;
                    delegate = creators.newMapFragmentDelegate(ObjectWrapper.wrap(remoteMapContext), mapOptions);
                }
                if (delegate == null) {
                    return;
                }
                // The delegate is attached to the host activity before the wrapper is announced,
                // so later lifecycle calls reach an attached delegate.
                delegate.onAttach(ObjectWrapper.wrap(this.activity));

                // The replay loop calls getDelegate() right after this, so it expects the listener
                // to have made the new wrapper the current delegate.
                delegateCreatedListener.onDelegateCreated(new MapFragmentLifecycleDelegate(fragment, delegate, activity));
                for (OnMapReadyCallback callback : pendingCallbacks) {
                    getDelegate().getMapAsync(callback);
                }
                // Emptied after replay so a callback cannot be delivered twice.
                pendingCallbacks.clear();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        protected final void createDelegate(OnDelegateCreatedListener<MapFragmentLifecycleDelegate> delegateCreatedListener) {
            if (createStarted) {
                return;
            }
            createStarted = true;

            this.delegateCreatedListener = delegateCreatedListener;
            // The original policy is captured so the finally block can restore it even when
            // creation throws.
            StrictMode.ThreadPolicy originPolicy = StrictMode.getThreadPolicy();
            // allow the disk writes and disk reads
            StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder(originPolicy).permitAll().build());
            try {
                tryCreateDelegate();
            } finally {
                StrictMode.setThreadPolicy(originPolicy);
            }
        }

        /**
         * Example: a call made before creation lands in pendingCallbacks and is forwarded by
         * tryCreateDelegate; a call made after creation is forwarded straight away.
         */
        public final void getMapAsync(OnMapReadyCallback callback) {
            if (getDelegate() != null) {
                getDelegate().getMapAsync(callback);
                return;
            }
            pendingCallbacks.add(callback);
        }

        /**
         * Skips while no activity has been recorded (neither onAttach nor onInflate has run yet),
         * while no listener has been given, or once a delegate already exists.
         */
        private boolean shouldSkipCreate() {
            if (this.activity == null || this.delegateCreatedListener == null) {
                return true;
            }
            return getDelegate() != null;
        }
    }

    /**
     * Wraps the remote fragment delegate; each lifecycle method forwards one call and converts
     * RemoteException into RuntimeRemoteException.
     */
    static class MapFragmentLifecycleDelegate implements MapLifecycleDelegate {
        private final IMapFragmentDelegate delegate;
        private final Fragment fragment;
        private Activity activity;
        private boolean resourcesReleased = false;

        /**
         * The delegate and fragment must not be null; activity may be null, which onPause checks
         * for.
         */
        public MapFragmentLifecycleDelegate(Fragment fragment, IMapFragmentDelegate delegate, Activity activity) {
            this.delegate = Preconditions.checkNotNull(delegate);
            this.fragment = Preconditions.checkNotNull(fragment);
            this.activity = activity;
        }

        @Override
        public final void getMapAsync(final OnMapReadyCallback callback) {
            try {
                delegate.getMapAsync(new IOnMapReadyCallback.Stub() {
                    @Override
                    public void onMapReady(IHuaweiMapDelegate mapDelegate) {
                        callback.onMapReady(new HuaweiMap(mapDelegate));
                    }
                });
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            try {
                // The map options from the fragment arguments are added to a copy of the saved
                // state, so the delegate gets both in one bundle.
                Bundle cloned = MapStateUtils.cloneMapState(savedInstanceState);

                Bundle maybeFragmentArguments = this.fragment.getArguments();
                if (maybeFragmentArguments != null && maybeFragmentArguments.containsKey("HuaweiMapOptions")) {
                    MapStateUtils.setMapState(cloned, "HuaweiMapOptions", maybeFragmentArguments.getParcelable("HuaweiMapOptions"));
                }
                delegate.onCreate(cloned);
                cloned = MapStateUtils.cloneMapState(savedInstanceState);
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                Bundle cloned = MapStateUtils.cloneMapState(savedInstanceState);
                Context remoteContext = MapCreator.getRemoteMapContext(activity);
                View view = null;
                if (delegate != null) {
                    LayoutInflater remoteInflater = LayoutInflater.from(remoteContext);
                    view = (View)ObjectWrapper.unwrap(delegate.onCreateView(ObjectWrapper.wrap(remoteInflater),
                            ObjectWrapper.wrap(container), cloned));
                    // A View can have only one parent, so detaching it here lets the fragment
                    // manager add it to container without an IllegalStateException.
                    if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
                        LogM.i("MapFragment", "onCreateView: removeView");
                        ViewGroup viewGroup = (ViewGroup) view.getParent();
                        viewGroup.removeView(view);
                    }
                } else {
                    view = LayoutInflater.from(remoteContext).inflate(R.layout.empty_layout, null);
                }
                cloned = MapStateUtils.cloneMapState(cloned);
                return view;
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        /**
         * Resets process-wide state: the initializer gets null, the client app context is set to
         * null and the creator cache is cleared.
         */
        private void clearResources() {
            MapsInitializer.initialize(null);
            MapClientIdentify.setAppContext(null);
            MapCreator.clear();
        }

        /**
         * The delegate is always destroyed, but shared state is cleared only if onPause has not
         * already done so.
         */
        @Override
        public final void onDestroy() {
            try {
                delegate.onDestroy();
                if (resourcesReleased) {
                    return;
                }
                LogM.d("MapFragment","clearResource in onDestroy method");
                clearResources();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onDestroyView() {
            try {
                delegate.onDestroyView();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        public final void onEnterAmbient(Bundle ambientDetails) {
            try {
                // The delegate receives a copy of the ambient details rather than the caller's
                // bundle.
                Bundle cloned = MapStateUtils.cloneMapState(ambientDetails);
                delegate.onEnterAmbient(cloned);
                cloned = MapStateUtils.cloneMapState(cloned);
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        public final void onExitAmbient() {
            try {
                delegate.onExitAmbient();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onInflate(Activity activity, Bundle optionsBundle, Bundle savedInstanceState) {
            // The bundle here is the one MapFragment.onInflate builds, so the options key is
            // always present on that path.
            final HuaweiMapOptions options = optionsBundle.getParcelable("HuaweiMapOptions");
            try {
                Bundle cloned = MapStateUtils.cloneMapState(savedInstanceState);

                delegate.onInflate(ObjectWrapper.wrap(activity), (HuaweiMapOptions)options, cloned);
                cloned = MapStateUtils.cloneMapState(cloned);
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onLowMemory() {
            try {
                delegate.onLowMemory();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onPause() {
            try {
                delegate.onPause();
                // When the activity is finishing, shared state is cleared here and flagged so
                // onDestroy does not clear it a second time.
                if (activity!=null && activity.isFinishing()) {
                    LogM.d("MapFragment","clearResource in onPause method");
                    clearResources();
                    resourcesReleased = true;
                }
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onResume() {
            try {
                delegate.onResume();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        /**
         * The delegate writes into a copy, and putAll then merges that copy back so the caller's
         * bundle holds the delegate's state.
         */
        @Override
        public final void onSaveInstanceState(Bundle savedInstanceState) {
            try {
                Bundle cloned = MapStateUtils.cloneMapState(savedInstanceState);
                delegate.onSaveInstanceState(cloned);
                cloned = MapStateUtils.cloneMapState(cloned);
                savedInstanceState.putAll(cloned);
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onStart() {
            try {
                delegate.onStart();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }

        @Override
        public final void onStop() {
            try {
                delegate.onStop();
            } catch (RemoteException remoteException) {
                throw new RuntimeRemoteException(remoteException);
            }
        }
    }

    private static class MapCallBackProxy extends IOnMapReadyCallback.Stub {
        OnMapReadyCallback callback;

        @Override
        public void onMapReady(IHuaweiMapDelegate mapDelegate) {
            callback.onMapReady(new HuaweiMap(mapDelegate));
        }
    }

    /**
     * Safe to call before the delegate exists; the callback is queued and delivered once creation
     * succeeds.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        LogM.d("MapFragment","getMapAsync: ");
        lifecycleHelper.getMapAsync(callback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Lets Parcelables from this library unmarshal from the restored bundle.
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(MapFragment.class.getClassLoader());
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        LogM.d("MapFragment","onAttach: ");
        super.onAttach(activity);
        // Recorded after the platform attach; until this or onInflate has run, shouldSkipCreate
        // blocks delegate creation.
        lifecycleHelper.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogM.d("MapFragment","onCreate: ");
        super.onCreate(savedInstanceState);
        lifecycleHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogM.d("MapFragment","onCreateView: ");
        View view = lifecycleHelper.onCreateView(inflater, container, savedInstanceState);
        // A clickable view consumes touch events, so touches on the map do not pass through to
        // views behind it.
        view.setClickable(true);
        return view;
    }

    @Override
    public void onDestroy() {
        LogM.d("MapFragment","onDestroy: ");
        lifecycleHelper.onDestroy();

        // Both repeat flags are set after the delegate has been torn down and before the
        // platform's own onDestroy.
        HmsUtil.setRepeatFlag(true);
        MapCreator.setRepeatFlag(true);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        lifecycleHelper.onDestroyView();
        super.onDestroyView();
    }

    public final void onEnterAmbient(Bundle ambientDetails) {
        LogM.d("MapFragment","onEnterAmbient: ");
    }

    public final void onExitAmbient() {
        LogM.d("MapFragment","onExitAmbient: ");
    }

    @SuppressLint({"NewApi"})
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        LogM.d("MapFragment","onInflate: ");
        // Inflation does the same work as creation in the helper, so disk access is permitted here
        // too and the original policy is restored in finally.
        StrictMode.ThreadPolicy originPolicy = StrictMode.getThreadPolicy();

        StrictMode.setThreadPolicy(
            new StrictMode.ThreadPolicy.Builder(originPolicy).permitAll().build());
        try {
            // Options are parsed from the XML attributes and stored as fragment arguments, where
            // tryCreateDelegate and the wrapper's onCreate look for them.
            HuaweiMapOptions options = HuaweiMapOptions.createFromAttributes(activity, attrs);
            super.onInflate(activity, attrs, savedInstanceState);
            Bundle bundle = new Bundle();
            bundle.putParcelable("HuaweiMapOptions", options);
            setArguments(bundle);
            // The platform calls onInflate before onAttach, so the activity is recorded here as
            // well.
            lifecycleHelper.setActivity(activity);
            lifecycleHelper.onInflate(activity, bundle, savedInstanceState);
        } finally {
            StrictMode.setThreadPolicy(originPolicy);
        }
    }

    @Override
    public void onLowMemory() {
        LogM.d("MapFragment","onLowMemory: ");
        lifecycleHelper.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        LogM.d("MapFragment","onPause: ");
        lifecycleHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Start and resume reach the delegate after the platform call, while pause and stop reach
        // it before, so the map runs only while the fragment is active.
        super.onResume();
        lifecycleHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogM.d("MapFragment","onSaveInstanceState: ");
        // A null outState is ignored; otherwise the class loader is set before the platform and
        // the delegate write into it.
        if (outState != null) {
            outState.setClassLoader(MapFragment.class.getClassLoader());
            super.onSaveInstanceState(outState);
            lifecycleHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleHelper.onStart();
    }

    @Override
    public void onStop() {
        lifecycleHelper.onStop();
        super.onStop();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    /**
     * Stores the options under the same key the helper reads when it creates the delegate.
     */
    public static MapFragment newInstance(HuaweiMapOptions options) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("HuaweiMapOptions", options);
        MapFragment mapFragment = new MapFragment();
        mapFragment.setArguments(arguments);
        return mapFragment;
    }
}
