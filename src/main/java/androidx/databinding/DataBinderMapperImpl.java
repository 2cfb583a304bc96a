package androidx.databinding;

/**
 * The mapper DataBindingUtil looks up by this name, which the Android build generates: it merges
 * the app's own mapper, fit.vitruve.vitruve.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new fit.vitruve.vitruve.DataBinderMapperImpl());
  }
}
