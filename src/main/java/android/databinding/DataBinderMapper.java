/*
 * A package-private class with one constant, readable only inside android.databinding.
 */
package android.databinding;

/**
 * The mapper that the data binding compiler generates for an app; ViewDataBinding reads only the
 * app's minimum SDK from it. The app's one binding is made by hand, so no layout maps here.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
