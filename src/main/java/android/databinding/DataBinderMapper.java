package android.databinding;

/**
 * The mapper that the data-binding generator writes for an app. ViewDataBinding reads only the
 * app's minimum SDK from it; the item binding is created directly, not looked up here.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
