/*
 * Base class for Conductor screens: onCreateView inflates the layout named by getLayoutId and then
 * calls setupViews, so subclasses can look up views with findView inside setupViews. Posted work
 * runs on the main thread. Helpers close the screen, push a subscription screen after a delay, or
 * hand a string to a hosting MainActivity.
 */
package io.vinci.android.ui.base;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;

import io.vinci.android.MainActivity;

public abstract class BaseFragment extends Controller {
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until onCreateView runs, so calling findView earlier throws.
     */
    protected View rootView;

    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public abstract int getLayoutId();
    public abstract void setupViews();

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(getLayoutId(), null);
        setupViews();

        return rootView;
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    public String getStringRes(int resId) {
        // getActivity returns null when the controller is not attached, so call this only while
        // attached.
        return getActivity().getString(resId);
    }

    public void close() {
        getRouter().popController(this);
    }

    // Открывает экран подписки с небольшой задержкой
    public void scheduleRefresh(boolean projectUpdated) {
        // The push happens only when the project changed or the offer check passes; it waits 120
        // ms and reads the router when the runnable runs, not when it is scheduled.
        if (projectUpdated || SubscriptionScreen.shouldShowOffer()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseFragment.this.getRouter().pushController(RouterTransaction.with(new SubscriptionScreen()));
                }
            }, 120L);
        }
    }


    /**
     * Передаёт строку в MainActivity, если фрагмент к ней прикреплён
     */
    public void setActivityTitle(String title) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onMessageReceived(title);
        }
    }


}
