// Stand-in for androidx.fragment.app.PDialogFragment, a DialogFragment base from an outside library
// (it is not part of AndroidX) that no public registry serves.
package androidx.fragment.app;

/**
 * A DialogFragment that can be shown after the host saved its state: the show is then committed
 * allowing state loss instead of throwing.
 */
public class PDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.isStateSaved()) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
            return;
        }
        super.show(manager, tag);
    }
}
