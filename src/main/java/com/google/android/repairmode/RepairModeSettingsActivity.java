package com.google.android.repairmode;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.ContextAwareHelper;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity$$ExternalSyntheticLambda0;
import androidx.fragment.app.FragmentActivity$$ExternalSyntheticLambda1;
import androidx.fragment.app.FragmentActivity$$ExternalSyntheticLambda3;
import androidx.fragment.app.FragmentActivity$HostCallbacks;
import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManagerImpl;
import androidx.fragment.app.FragmentViewLifecycleOwner;
import androidx.lifecycle.Lifecycle$Event;
import androidx.lifecycle.Lifecycle$State;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.loader.app.LoaderManagerImpl$LoaderViewModel;

import com.android.settingslib.widget.SettingsThemeHelper;
import com.google.android.repairmode.ui.CollapsingToolbarBasePreferenceFragment;
import com.google.android.repairmode.ui.RepairModeExitFragment;
import com.google.android.repairmode.ui.RepairModeIntroFragment;

import dagger.hilt.android.EntryPointAccessors;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Hosts fragments directly: mFragments drives the fragment manager, and mFragmentLifecycleRegistry
 * mirrors this activity's lifecycle for them. mStopped starts true because nothing has started
 * yet.
 */
public class RepairModeSettingsActivity extends ComponentActivity {
  public final FragmentController mFragments = new FragmentController(new FragmentActivity$HostCallbacks(this));
  public final LifecycleRegistry mFragmentLifecycleRegistry = new LifecycleRegistry(this);
  public boolean mCreated;
  public boolean mResumed;
  public boolean mStopped = true;

  /**
   * Registers the saved-state provider under "android:support:lifecycle", plus
   * configuration-change and new-intent listeners, before any lifecycle callback can run.
   */
  public RepairModeSettingsActivity() {
    FragmentActivity$$ExternalSyntheticLambda0 savedStateProvider =
        new FragmentActivity$$ExternalSyntheticLambda0(this);
    savedStateRegistryController.savedStateRegistry.registerSavedStateProvider(
        "android:support:lifecycle", savedStateProvider);
    addOnConfigurationChangedListener(
        new FragmentActivity$$ExternalSyntheticLambda1(this, 0));
    FragmentActivity$$ExternalSyntheticLambda1 newIntentListener =
        new FragmentActivity$$ExternalSyntheticLambda1(this, 1);
    this.onNewIntentListeners.add(newIntentListener);
    FragmentActivity$$ExternalSyntheticLambda3 contextAvailableListener =
        new FragmentActivity$$ExternalSyntheticLambda3(this);

    // If a context is already available, the listener runs at once. It is still added so it also
    // runs on later availability.
    ContextAwareHelper contextAwareHelper = this.contextAwareHelper;
    contextAwareHelper.getClass();
    ComponentActivity context = contextAwareHelper.context;
    if (context != null) {
      contextAvailableListener.onContextAvailable(context);
    }
    contextAwareHelper.listeners.add(contextAvailableListener);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Clears the manager's saved-state mark before results are delivered, so fragments handling
    // them can commit transactions.
    mFragments.noteStateNotSaved();
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Walks every fragment, recursing into child managers of attached fragments and skipping null
   * entries. Any fragment or view lifecycle at STARTED or above gets setCurrentState, and the
   * result is true if at least one did. onStop calls this repeatedly until a pass returns false.
   */
  public static boolean markState(FragmentManager manager) {
    boolean hadNotMarked = false;
    for (Fragment fragment : manager.mFragmentStore.getFragments()) {
      if (fragment == null) {
        continue;
      }
      if ((fragment.mHost == null ? null : fragment.mHost.this$0) != null) {
        hadNotMarked |= markState(fragment.getChildFragmentManager());
      }
      FragmentViewLifecycleOwner fragmentViewLifecycleOwner = fragment.mViewLifecycleOwner;
      if (fragmentViewLifecycleOwner != null) {
        fragmentViewLifecycleOwner.initialize();
        if (fragmentViewLifecycleOwner.mLifecycleRegistry.state.compareTo(Lifecycle$State.STARTED) >= 0) {
          fragment.mViewLifecycleOwner.mLifecycleRegistry.setCurrentState();
          hadNotMarked = true;
        }
      }
      if (fragment.mLifecycleRegistry.state.compareTo(Lifecycle$State.STARTED) >= 0) {
        fragment.mLifecycleRegistry.setCurrentState();
        hadNotMarked = true;
      }
    }
    return hadNotMarked;
  }

  @Override
  @SuppressWarnings("RestrictTo")
  public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    super.dump(prefix, fd, writer, args);

    // For these dump options only the base output is printed, and fragment state is left out.
    if (args != null && args.length != 0) {
      switch (args[0]) {
        case "--translation":
        case "--dump-dumpable":
        case "--list-dumpables":
        case "--contentcapture":
        case "--autofill":
          return;
        default:
          break;
      }
    }

    writer.print(prefix);
    writer.print("Local FragmentActivity ");
    writer.print(Integer.toHexString(System.identityHashCode(this)));
    writer.println(" State:");
    String innerPrefix = prefix + "  ";
    writer.print(innerPrefix);
    writer.print("mCreated=");
    writer.print(mCreated);
    writer.print(" mResumed=");
    writer.print(mResumed);
    writer.print(" mStopped=");
    writer.print(mStopped);

    if (getApplication() != null) {
      ViewModelStore viewModelStore = getViewModelStore();
      LoaderManagerImpl$LoaderViewModel viewModel =
          new ViewModelProvider(viewModelStore, LoaderManagerImpl$LoaderViewModel.FACTORY)
              .get(LoaderManagerImpl$LoaderViewModel.class);
      SparseArrayCompat loaders = viewModel.mLoaders;
      if (loaders.size > 0) {
        writer.print(innerPrefix);
        writer.println("Loaders:");
        if (loaders.size > 0) {
          if (loaders.valueAt(0) != null) {
            throw new ClassCastException();
          }
          writer.print(innerPrefix);
          writer.print("  #");
          writer.print(loaders.keys[0]);
          writer.print(": ");
          throw null;
        }
      }
    }

    FragmentController fragments = mFragments;
    FragmentManager fragmentManager = fragments.mHost.fragmentManager;
    // Fragment state is dumped under the same prefix as this activity's state.
    fragmentManager.dump(prefix, fd, writer, args);

  }

  @Override
  public final void onCreate(Bundle bundle) {
    onCreate$androidx$fragment$app$FragmentActivity(bundle);
    // The theme is chosen after the base create but before setContentView, so the layout inflates
    // with the expressive style.
    if (SettingsThemeHelper.isExpressiveTheme(this)) {
      setTheme(R.style.RepairModeMainTheme_Expressive);
    }
    setContentView(R.layout.main_content_layout);
    // Adds a fragment only when main_content is empty. After recreation the manager has already
    // restored one, so adding another would duplicate it.
    if (mFragments.mHost.fragmentManager.findFragmentById(R.id.main_content) == null) {
      CollapsingToolbarBasePreferenceFragment fragment;
      RepairModeClient client = ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) EntryPointAccessors.fromApplication(this)).repairModeClient();
      // A device already in repair mode gets the exit screen; any other device gets the intro.
      if (client.isInRepairMode()) {
        fragment = new RepairModeExitFragment();
      } else {
        fragment = new RepairModeIntroFragment();
      }
      FragmentController fragments = this.mFragments;
      FragmentManagerImpl fragmentManager = fragments.mHost.fragmentManager;
      fragmentManager.getClass();
      BackStackRecord transaction = new BackStackRecord(fragmentManager);
      transaction.doAddOp(R.id.main_content, fragment, null, 1);
      // Runs the add synchronously without a back-stack entry. A transaction already marked for
      // the back stack is rejected here.
      if (transaction.mAddToBackStack) {
        throw new IllegalStateException("This transaction is already being added to the back stack");
      }
      transaction.mAllowAddToBackStack = false;
      transaction.mManager.execSingleAction(transaction, false);
    }
  }

  public final void onCreate$androidx$fragment$app$FragmentActivity(Bundle bundle) {
    super.onCreate(bundle);
    mFragmentLifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_CREATE);
    FragmentManager fragmentManager = mFragments.mHost.fragmentManager;
    // Saved and stopped flags are cleared before dispatching, so the manager accepts the state
    // change.
    fragmentManager.mStateSaved = false;
    fragmentManager.mStopped = false;
    fragmentManager.mNonConfig.mIsStateSaved = false;
    fragmentManager.dispatchStateChange(1);
  }

  @Override
  public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
    // The fragment manager's inflater factory gets the first chance at each view. The default
    // inflation runs only when it returns null.
    View view = mFragments.mHost.fragmentManager.mLayoutInflaterFactory.onCreateView(parent, name, context, attrs);
    if (view == null) {
      view = super.onCreateView(parent, name, context, attrs);
    }
    return view;
  }

  @Override
  public final View onCreateView(String name, Context context, AttributeSet attrs) {
    View view = mFragments.mHost.fragmentManager.mLayoutInflaterFactory.onCreateView(null, name, context, attrs);
    if (view == null) {
      view = super.onCreateView(name, context, attrs);
    }
    return view;
  }

  @Override
  public final void onDestroy() {
    // Fragments are destroyed after the activity and before the mirrored registry reaches
    // ON_DESTROY.
    super.onDestroy();
    FragmentController fragments = mFragments;
    FragmentManager fragmentManager = fragments.mHost.fragmentManager;
    fragmentManager.dispatchDestroy();
    mFragmentLifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_DESTROY);
  }

  @Override
  public final boolean onMenuItemSelected(int featureId, MenuItem item) {
    if (super.onMenuItemSelected(featureId, item)) {
      return true;
    } else {
      // Context-menu selections left unhandled by the activity go to fragments. Other feature ids
      // report unhandled.
      if (featureId == Window.FEATURE_CONTEXT_MENU) {
        FragmentController fragments = mFragments;
        FragmentManager fragmentManager = fragments.mHost.fragmentManager;
        return fragmentManager.dispatchContextItemSelected();
      } else {
        return false;
      }
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The home button acts as back, yet the item still reaches super and super's result is
    // returned.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Pausing runs in reverse of resuming: the flag and fragments first, then the registry.
    mResumed = false;
    mFragments.mHost.fragmentManager.dispatchStateChange(5);
    mFragmentLifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_PAUSE);
  }

  @Override
  public final void onPostResume() {
    super.onPostResume();
    // Fragments resume only here, after the activity has fully resumed and the registry has
    // reached ON_RESUME.
    mFragmentLifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_RESUME);
    FragmentController fragments = mFragments;
    FragmentManager fragmentManager = fragments.mHost.fragmentManager;
    fragmentManager.mStateSaved = false;
    fragmentManager.mStopped = false;
    fragmentManager.mNonConfig.mIsStateSaved = false;
    fragmentManager.dispatchStateChange(7);
  }

  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    mFragments.noteStateNotSaved();
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public final void onResume() {
    onResume$androidx$fragment$app$FragmentActivity();

    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    // Cancels this app's notification with id 2 whenever the screen is shown.
    notificationManager.cancel(2);

    // Check if init was completed. If not, re-runs the flow.
    RepairModeClient repairModeClient = ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) EntryPointAccessors.fromApplication(this)).repairModeClient();
    // A missing property reads as false, so initialization is attempted on every resume until the
    // property is true.
    boolean isInitCompleted = SystemProperties.getBoolean(repairModeClient.mInjector.mInitCompletedKey, false);
    if (!isInitCompleted) {
      Log.i("RepairMode", "RepairModeSettingsActivity: Init not completed, do it now");
      RepairModeInit.initialize(this, repairModeClient);
    }
  }

  public final void onResume$androidx$fragment$app$FragmentActivity() {
    FragmentController fragments = mFragments;
    // Clears the saved-state mark before super.onResume. Pending transactions run only after
    // mResumed is set.
    fragments.noteStateNotSaved();
    super.onResume();
    mResumed = true;
    FragmentManager fragmentManager = fragments.mHost.fragmentManager;
    fragmentManager.execPendingActions(true);
  }

  @Override
  public final void onStart() {
    // mCreated makes the first dispatch happen once per instance, on the first start.
    mFragments.noteStateNotSaved();
    super.onStart();
    mStopped = false;
    if (!mCreated) {
      mCreated = true;
      FragmentController fragments = mFragments;
      FragmentManager fragmentManager = fragments.mHost.fragmentManager;
      fragmentManager.mStateSaved = false;
      fragmentManager.mStopped = false;
      fragmentManager.mNonConfig.mIsStateSaved = false;
      fragmentManager.dispatchStateChange(4);
    }
    FragmentController fragments = mFragments;
    FragmentManager pendingManager = fragments.mHost.fragmentManager;
    // Pending transactions run before the registry reaches ON_START and fragments move to the
    // started state.
    pendingManager.execPendingActions(true);
    mFragmentLifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_START);
    FragmentManager fragmentManager = fragments.mHost.fragmentManager;
    fragmentManager.mStateSaved = false;
    fragmentManager.mStopped = false;
    fragmentManager.mNonConfig.mIsStateSaved = false;
    fragmentManager.dispatchStateChange(5);
  }

  @Override
  public final void onStateNotSaved() {
    mFragments.noteStateNotSaved();
  }

  @Override
  public final void onStop() {
    super.onStop();
    mStopped = true;

    // Repeats markState until a pass changes nothing. Only then is the manager marked stopped and
    // state-saved, fragments dispatched, and the registry moved to ON_STOP.
    while (true) {
      FragmentController fragments = this.mFragments;
      FragmentManager fragmentManager = fragments.mHost.fragmentManager;
      if (!markState(fragmentManager)) {
        fragmentManager.mStopped = true;
        fragmentManager.mNonConfig.mIsStateSaved = true;
        fragmentManager.dispatchStateChange(4);
        mFragmentLifecycleRegistry.handleLifecycleEvent(Lifecycle$Event.ON_STOP);
        return;
      }
    }
  }
}
