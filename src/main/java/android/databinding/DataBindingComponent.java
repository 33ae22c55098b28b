package android.databinding;

/**
 * The component interface that the data binding compiler generates for an app; no binding
 * compiler runs here, and the app's one binding uses no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
