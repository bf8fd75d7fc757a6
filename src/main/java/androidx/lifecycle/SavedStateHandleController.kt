package androidx.lifecycle

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * A controller that saves and restores the states of the [SavedStateHandles][SavedStateHandle]
 * kept by a [StateHolder] in the [ViewModelStoreOwner], through the [SavedStateRegistry] of the
 * [SavedStateRegistryOwner].
 *
 * The controller is registered with the [SavedStateRegistry] once per owner. Its state is
 * restored right away if the [lifecycle] is already at least [Lifecycle.State.CREATED], otherwise
 * once the [lifecycle] reaches [Lifecycle.State.CREATED].
 */
internal class SavedStateHandleController
private constructor(
  registryOwner: SavedStateRegistryOwner,
  viewModelStoreOwner: ViewModelStoreOwner,
) : SavedStateRegistry.SavedStateProvider, SavedStateRegistryOwner by registryOwner, ViewModelStoreOwner by viewModelStoreOwner {

  private var _stateHolder: StateHolder? = null

  /**
   * The [StateHolder] of the associated [ViewModelStoreOwner]; a new one is fetched from the
   * [ViewModelProvider] when none is cached or the cached one was cleared.
   */
  val stateHolder: StateHolder
    get() {
      var holder = _stateHolder
      // A StateHolder whose onCleared has run belongs to a cleared ViewModelStore, so it is
      // dropped and a new one is fetched instead of storing handles in it.
      if (holder != null && holder.isCleared) {
        _stateHolder = null
        holder = null
      }
      if (holder == null) {
        val factory = viewModelFactory { initializer { StateHolder() } }
        // ViewModelProvider returns the StateHolder already in this owner's store if there is one.
        // The factory only runs when none exists yet.
        holder = ViewModelProvider.create(this, factory)[StateHolder::class]
        _stateHolder = holder
      }
      return holder
    }

  companion object {

    private const val SAVED_STATE_KEY = "androidx.lifecycle.internal.SavedStateHandlesProvider"

    @JvmStatic
    internal fun getOrCreate(owner: SavedStateRegistryOwner, viewModelStoreOwner: ViewModelStoreOwner) {
      val savedStateRegistry = owner.savedStateRegistry
      // A second call for the same registry finds the provider under SAVED_STATE_KEY and returns
      // without registering another controller.
      val provider = savedStateRegistry.getSavedStateProvider(SAVED_STATE_KEY)
      if (provider != null) {
        require(provider is SavedStateHandleController) {
          "The registered SavedStateProvider under SAVED_STATE_KEY is not of type " +
            "SavedStateHandleController"
        }
        return
      }
      val controller = SavedStateHandleController(owner, viewModelStoreOwner)
      owner.savedStateRegistry.registerSavedStateProvider(SAVED_STATE_KEY, controller)
      val lifecycle = owner.lifecycle
      // Restored state can only be consumed once the registry has been restored at CREATED, so
      // restore now or wait for ON_CREATE.
      if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
        controller.performRestore()
      } else {
        lifecycle.addObserver(
          object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
              if (event == Lifecycle.Event.ON_CREATE) {
                controller.performRestore()
              }
            }
          }
        )
      }
    }
  }

  private var isRestored = false
  private var restoredState: Bundle? = null

  // Merges the state consumed from the registry into any state restored before.
  fun performRestore() {
    if (!isRestored) {
      // The registry returns this bundle only once, and later calls give null, so isRestored stops
      // a second consume.
      val snapshot = savedStateRegistry.consumeRestoredStateForKey(SAVED_STATE_KEY)
      val mergedState = bundleOf()
      // Snapshot keys win. For example, restoredState {a=1} and snapshot {a=2, b=3} merge to {a=2,
      // b=3}.
      restoredState?.let { mergedState.putAll(it) }
      snapshot?.let { mergedState.putAll(it) }
      restoredState = mergedState
      isRestored = true

      // force creation of the StateHolder
      stateHolder
    }
  }

  override fun saveState(): Bundle {
    val temp = bundleOf()
    // Keys with no live handle carry over from restoredState. A handle with non-empty state
    // overwrites its key. An empty one is skipped, so any earlier entry stays.
    restoredState?.let { temp.putAll(it) }
    for ((key, value) in stateHolder.handles) {
      val bundle = value.savedStateProvider().saveState()
      if (!bundle.isEmpty) {
        temp.putBundle(key, bundle)
      }
    }
    // This lets the next performRestore consume from the registry again and merge the result into
    // restoredState.
    isRestored = false
    return temp
  }

  /**
   * A [ViewModel] that holds the [SavedStateHandles][SavedStateHandle] by key.
   */
  class StateHolder : ViewModel() {

    val handles = mutableMapOf<String, SavedStateHandle>()

    var isCleared = false
      private set

    override fun onCleared() {
      isCleared = true
    }
  }
}
