package androidx.databinding;

/**
 * The component interface the Android build generates for the app's data-binding layouts. It lists
 * the binding adapters that need an instance; the app's layouts use none, so it is empty.
 */
public interface DataBindingComponent {
}
