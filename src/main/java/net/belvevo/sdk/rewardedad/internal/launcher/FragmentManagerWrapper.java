/*
 * Hides the difference between the platform android.app fragment manager and the AndroidX support
 * fragment manager behind two operations: attach a fragment under a tag, and detach the fragment
 * found by that tag. The static from overloads choose the variant from the host. A support
 * fragment or a FragmentActivity yields Support, and other activities and platform fragments yield
 * Framework. Each wrapper also keeps the Context that was resolved alongside the manager.
 */
package net.belvevo.sdk.rewardedad.internal.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public abstract class FragmentManagerWrapper<FM, F> {
    /**
     * Implementations add the fragment with no container view, so it runs headless.
     */
    public abstract void attachFragment(F fragment, String fragmentTag);
    /**
     * Returns false when no fragment carries the tag, so a repeated detach can be logged rather
     * than failing.
     */
    public abstract boolean detachFragment(String fragmentTag);

    private final Context context;
    protected final FM fm;

    protected FragmentManagerWrapper(@NonNull Context context, @NonNull FM fm) {
        this.fm = fm;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @NonNull
    public static FragmentManagerWrapper.Support from(@NonNull Fragment fragment) {
        // Uses the child manager, so the attached fragment is nested inside this fragment;
        // requireContext throws if the fragment is not attached.
        return new Support(fragment.requireContext(), fragment.getChildFragmentManager());
    }

    @NonNull
    public static FragmentManagerWrapper<?, ?> from(@NonNull Activity activity) {
        if (activity instanceof FragmentActivity) {
            return new Support(activity, ((FragmentActivity) activity).getSupportFragmentManager());
        } else {
            return new Framework(activity, activity.getFragmentManager());
        }
    }

    @NonNull
    public static FragmentManagerWrapper<?, ?> from(@NonNull android.app.Fragment fragment) {
        // Platform child fragment managers exist only from API 17. Fragment.getContext exists only
        // from API 23, so between the two the activity serves as the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Context context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? fragment.getContext() : fragment.getActivity();
            return new Framework(context, fragment.getChildFragmentManager());
        } else {
            // Below API 17 the fragment's activity manager is used through the Activity overload.
            return from(fragment.getActivity());
        }
    }

    public static class Framework extends FragmentManagerWrapper<android.app.FragmentManager, android.app.Fragment> {
        public Framework(@NonNull Context context, @NonNull android.app.FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public void attachFragment(android.app.Fragment fragment, String fragmentTag) {
            // commit schedules the transaction rather than running it immediately.
            fm.beginTransaction().add(fragment, fragmentTag).commit();
        }

        @Override
        public boolean detachFragment(String fragmentTag) {
            // A detach that finds nothing performs no transaction and reports false.
            android.app.Fragment fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
                return true;
            } else {
                return false;
            }
        }
    }

    public static class Support extends FragmentManagerWrapper<FragmentManager, Fragment> {
        public Support(@NonNull Context context, @NonNull FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public void attachFragment(Fragment fragment, String fragmentTag) {
            fm.beginTransaction().add(fragment, fragmentTag).commit();
        }

        @Override
        public boolean detachFragment(String fragmentTag) {
            Fragment fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
                return true;
            } else {
                return false;
            }
        }
    }
}
