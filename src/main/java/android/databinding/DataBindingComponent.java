package android.databinding;

/**
 * The binding component interface that the data-binding generator writes for an app; this app
 * has no binding adapters, so it declares none.
 */
public interface DataBindingComponent {
}
