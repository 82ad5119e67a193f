/*
 * Gives one interface over platform fragments and androidx fragments, so launcher code can get a
 * fragment's view, context, activity, child fragments and parent manager, and start activities for
 * results, whichever kind it holds. Constructors are private, so the static from overloads are the
 * only way to build a wrapper. Platform adds API-level checks for calls that the framework
 * fragment lacks on older releases, while Support calls androidx directly. Child lists and parent
 * managers are wrapped afresh on every call, so wrappers are not reused.
 */
package net.belvevo.sdk.rewardedad.internal.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.launcher.FragmentManagerWrapper;

public abstract class FragmentWrapper<T> {

  private final T instance;

  private FragmentWrapper(T instance) {
    this.instance = instance;
  }

  public static Platform from(Fragment fragment) {
    return new Platform(fragment);
  }

  public static Support from(androidx.fragment.app.Fragment fragment) {
    return new Support(fragment);
  }

  public T get() {
    return instance;
  }

  public abstract View getView();

  public abstract Context getContext();

  public abstract Activity getActivity();

  public abstract List<FragmentWrapper<T>> getFragments();

  public abstract FragmentManagerWrapper<?, ?> getParentFragmentManager();

  public abstract void startActivityForResult(Intent intent, int requestCode);

  public static class Platform extends FragmentWrapper<Fragment> {

    private Platform(Fragment fragment) {
      super(fragment);
    }

    @Override
    public View getView() {
      return get().getView();
    }

    @Override
    public Context getContext() {
      // Fragment.getContext exists only from API 23; before that the view's context is used, which
      // is null before the view is created or after it is destroyed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return get().getContext();
      } else {
        View view = getView();
        return view == null ? null : view.getContext();
      }
    }

    @Override
    public Activity getActivity() {
      return get().getActivity();
    }

    @Override
    public List<FragmentWrapper<Fragment>> getFragments() {
      // FragmentManager.getFragments exists only from API 26, so older platforms report no
      // children instead of failing.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return new ArrayList<>();
      }

      List<FragmentWrapper<Fragment>> result = new ArrayList<>();
      // Each child is wrapped through from, so its own children can be walked the same way.
      for (Fragment fragment : get().getChildFragmentManager().getFragments()) {
        result.add(from(fragment));
      }

      return result;
    }

    @Override
    public FragmentManagerWrapper<?, ?> getParentFragmentManager() {
      // getParentFragment exists from API 17; below that, or for a top-level fragment, the hosting
      // activity's manager is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        Fragment parentFragment = get().getParentFragment();
        if (parentFragment != null) {
          return FragmentManagerWrapper.from(parentFragment);
        }
      }

      return FragmentManagerWrapper.from(getActivity());
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
      get().startActivityForResult(intent, requestCode);
    }
  }

  public static class Support extends FragmentWrapper<androidx.fragment.app.Fragment> {

    private Support(androidx.fragment.app.Fragment fragment) {
      super(fragment);
    }

    @Override
    public View getView() {
      return get().getView();
    }

    @Override
    public Context getContext() {
      return get().getContext();
    }

    @Override
    public Activity getActivity() {
      return get().getActivity();
    }

    @Override
    public List<FragmentWrapper<androidx.fragment.app.Fragment>> getFragments() {
      List<FragmentWrapper<androidx.fragment.app.Fragment>> result = new ArrayList<>();
      for (androidx.fragment.app.Fragment fragment : get().getChildFragmentManager().getFragments()) {
        result.add(from(fragment));
      }

      return result;
    }

    @Override
    public FragmentManagerWrapper<?, ?> getParentFragmentManager() {
      // A nested fragment is handled by its parent's manager, and a top-level one by its
      // activity's.
      androidx.fragment.app.Fragment parentFragment = get().getParentFragment();
      if (parentFragment != null) {
        return FragmentManagerWrapper.from(parentFragment);
      }

      return FragmentManagerWrapper.from(getActivity());
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
      get().startActivityForResult(intent, requestCode);
    }
  }
}
